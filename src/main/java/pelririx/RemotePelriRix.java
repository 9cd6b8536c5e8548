package pelririx;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class RemotePelriRix implements Runnable {

  volatile boolean isConnected;
  private Socket clientSocket;
  private BufferedReader inFromServer;
  private PrintWriter outToServer;
  private PelriRixView _view;
  // Bibs get added from the UI thread but sent from this one. The lock keeps
  // queued bibs and newly entered ones in order.
  private final Vector<String> pendingBibs;
  private final Object sendLock = new Object();
  private int _port;
  private String _server;
  private boolean first = true;

  private volatile boolean forceTime = false;
  private volatile int needBibs = 0;

  private volatile boolean isShuttingDown;

  public RemotePelriRix(PelriRixView view) {
    super();
    _view = view;
    pendingBibs = new Vector<>();
    // Close the connection however the app ends.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      isShuttingDown = true;
      Disconnect();
    }));
  }

  public boolean GetConnectionStatus() {
    return isConnected;
  }

  public void AddBib(String bib) {
    synchronized (sendLock) {
      if (isConnected && outToServer != null) {
        sendBib(bib);
      } else {
        // Hold it until the connection is back.
        pendingBibs.add(bib);
      }
    }
  }
  
  // Always called with sendLock held, so bibs can't jump the queue.
  private void sendBib(String bib) {
    // When no bibs are waiting for a time, send a time first.
    if (needBibs == 0) {
      outToServer.println("TIME"); // send the time
    }
    outToServer.println("BIB:" + bib);
    outToServer.flush();
  }

  public void ForceTime() {
    forceTime = true;
  }

  // Connect and Disconnect share one lock, so the reader thread reconnects only if a Connect
  // from the UI has not already done so.
  public synchronized void Reconnect() {
    if (!isConnected) {
      Connect(_port, _server);
    }
  }

  public synchronized void Connect(int port, String server) {
    _port = port;
    _server = server;
    if (isConnected) {
      Disconnect();
    }

    try {
      clientSocket = new Socket(server, port);
      // Time out reads so a dead connection doesn't block the loop forever.
      clientSocket.setSoTimeout(500);
      outToServer = new PrintWriter(clientSocket.getOutputStream(), true);
      inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
      isConnected = true;

      // The reader thread starts once only; later Connect calls reuse it.
      if (first) {
        first = false;
        new Thread(this, "results-client").start();
      }
    } catch (Exception e) {
      isConnected = false;
    }
  }

  public synchronized void Disconnect() {
    if (isConnected) {
      try {
        // The socket is closed first, which makes a blocked readLine on the reader thread fail.
        clientSocket.close();
        outToServer.close();
        inFromServer.close();
      } catch (Exception e) {
        System.err.println(e.getMessage());
      }
      isConnected = false;
    }
    
  }

  public void run() {

    // Heartbeat sent at most every 100 ms, but only between reads, which can block up to 500 ms.
    long HB_TIME = 100;
    long next_heartbeat = System.currentTimeMillis() + HB_TIME;
    while (true) {

      // The reader this pass reads from; Connect may replace it meanwhile.
      BufferedReader reader = inFromServer;
      try {

        if (!isConnected && !isShuttingDown) {
          Reconnect();
          if (!isConnected) {
            // Not spinning as fast as CPU allows
            Thread.sleep(500);
          } else {
            SwingUtilities.invokeLater(() -> _view.SetConnected(true));
          }
          continue;
        }

        // In here we are connected
        synchronized (sendLock) {
          if (System.currentTimeMillis() > next_heartbeat) {
            outToServer.println("!HBC!");
            next_heartbeat = System.currentTimeMillis() + HB_TIME;
          }

          while (pendingBibs.size() > 0) {
            sendBib(pendingBibs.remove(0));
          }

          if (forceTime) {
            forceTime = false;
            outToServer.println("TIME");
          }

          outToServer.flush();
        }

        // A read timeout throws and is ignored below; the loop goes on.
        String resultsFromServer = reader.readLine();

        // Null means the server closed the stream. The thread reconnects here before reading on;
        // the UI is told both changes.
        if (resultsFromServer == null) {
          Disconnect();
          SwingUtilities.invokeLater(() -> _view.SetConnected(false));
          // Try to reconnect
          while (!isConnected && !isShuttingDown) {
            Reconnect();
            if (!isConnected) {
              Thread.sleep(500);
            }
          }
          SwingUtilities.invokeLater(() -> _view.SetConnected(true));
        } else if (!resultsFromServer.isEmpty()) {
          handle(resultsFromServer);
        }
        
      } catch (SocketException e) {
        // A reset link fails on every read: drop it, unless Connect already replaced it, and the
        // top of the loop reconnects. The lock waits out a Connect still under way.
        synchronized (this) {
          if (reader == inFromServer) {
            Disconnect();
            SwingUtilities.invokeLater(() -> _view.SetConnected(false));
          }
        }
      } catch (Exception e) {
      }
    }
  }

  private void handle(String in) {
    
        // Heartbeat
        if (in.contains("!HBS")) {
          // Get the race time
          final String elements[] = in.split("#");
          if (elements.length > 1) {
            SwingUtilities.invokeLater(() -> _view.SetRaceTime(elements[1]));
          }

          // Number of bibs still needed
          if (elements.length > 2) {
            // Bad numbers throw NumberFormatException; the run loop drops the whole line.
            needBibs = Integer.parseInt(elements[2].trim());
            SwingUtilities.invokeLater(() -> _view.SetBibsNeeded(elements[2]));
          }

          if (elements.length > 3) {
            SwingUtilities.invokeLater(() -> _view.SetTotalFinishers(elements[3]));
          } 

        } else if (in.startsWith("PASS:")) {
          // Get runner information
          String resultLine;

          final String[] elements = in.split("!=!");
          // Fields 2, 3 and 7 are used, so at least 8 are required; shorter PASS lines are
          // dropped.
          if (elements.length >= 8) {
            resultLine = (elements[2] + " : " + elements[3] + " " + elements[7]);
          } else {
            return;
          }
          SwingUtilities.invokeLater(() -> {
            _view.runnerView.SetRunnerInfo(elements[2],
              elements[3],
              elements[7]);
            _view.AddResult(resultLine);
          });

        } else if (in.startsWith("ERROR:")) {
          // Show errors from the main app to the user.
          final String text = in.substring("ERROR:".length());
          SwingUtilities.invokeLater(() -> _view.ShowError("Main app: " + text));
        }

  }
}
