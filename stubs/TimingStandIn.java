import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stand-in for the race's main timing app, which can't be had here: it is not the real program.
 * It answers what the client sends, one client at a time:
 * "TIME" keeps the race time now as a time waiting for a bib, "BIB:n" gives bib n the oldest
 * waiting time and answers with a PASS line (or ERROR), and "!HBC!" is answered with
 * "!HBS#race time#times waiting for a bib#finishers".
 *
 * <p>Run: {@code java stubs/TimingStandIn.java [port] [roster.csv]}; the roster holds
 * {@code bib,name} lines.
 */
public class TimingStandIn {

    private static final long START = System.currentTimeMillis();
    private static final ArrayDeque<String> waiting = new ArrayDeque<>();
    private static final Map<String, String> finished = new LinkedHashMap<>();
    private static final Map<String, String> roster = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                String[] f = line.split(",", 2);
                if (f.length == 2) {
                    roster.put(f[0].trim(), f[1].trim());
                }
            }
        }
        try (ServerSocket listener = new ServerSocket(port)) {
            System.out.println("Main app stand-in listening on port " + port);
            while (true) {
                try (Socket client = listener.accept()) {
                    System.out.println("Client connected: " + client.getRemoteSocketAddress());
                    serve(new BufferedReader(new InputStreamReader(client.getInputStream())),
                            new PrintWriter(client.getOutputStream(), true));
                } catch (Exception e) {
                    System.out.println("Client lost: " + e);
                }
                System.out.println("Client gone; waiting for the next one");
            }
        }
    }

    private static void serve(BufferedReader in, PrintWriter out) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println("<- " + line);
            String reply = answer(line.trim());
            if (reply != null) {
                System.out.println("-> " + reply);
                out.println(reply);
            }
        }
    }

    private static String answer(String line) {
        if (line.equals("!HBC!")) {
            return "!HBS#" + raceTime() + "#" + waiting.size() + "#" + finished.size();
        }
        if (line.equals("TIME")) {
            waiting.add(raceTime());
            return null;
        }
        if (line.startsWith("BIB:")) {
            String bib = line.substring(4).trim();
            if (finished.containsKey(bib)) {
                return "ERROR:Bib " + bib + " already has a time (" + finished.get(bib) + ").";
            }
            if (waiting.isEmpty()) {
                return "ERROR:No time is waiting for bib " + bib + ".";
            }
            String time = waiting.poll();
            finished.put(bib, time);
            // Fields: 1 place, 2 bib, 3 name, 7 time.
            return String.join("!=!", "PASS:", String.valueOf(finished.size()), bib,
                    roster.getOrDefault(bib, ""), "", "", "", time);
        }
        return null;
    }

    /** The race time since the stand-in started, as H:MM:SS.hh. */
    private static String raceTime() {
        long ms = System.currentTimeMillis() - START;
        return String.format("%d:%02d:%02d.%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60,
                ms / 10 % 100);
    }
}
