package com.hp.oars;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.webapp.WebAppContext;

public class OARS {

    static Log log = LogFactory.getLog(OARS.class);
    private TrayIcon trayIcon;

    /**
     * The same port is used by the already-running probe and by the connector, so a second copy
     * finds the first one there.
     */
    private int port = 8081;

    public static void main(String[] args) {
        try {
            new OARS().go(args);
        } catch (Exception e) {
            log.error(e.toString(), e);
            System.exit(-1);
        }
        // Reached only after go returns, which happens once join ends because the server has
        // stopped.
        System.exit(0);
    }

    private void go(String[] args) throws Exception {
        log.info("OARS - Starting");

        // This has to run before server.start; otherwise the probe would reach this process's own
        // server and always exit.
        checkRun(); // is it already running?
        setupPaths(); // set root starting point, where the.war file is
        trayicon();

        Server server = new Server();

        Connector[] cons = new Connector[1];

        cons[0] = new SelectChannelConnector();
        
        // Don't allow connections from other machines unless asked to
        if(System.getProperty("oars.bind.all") == null) {
        	cons[0].setHost("127.0.0.1");
        }
        
        cons[0].setPort(port);
        server.setConnectors(cons);

        WebAppContext wac = new WebAppContext();

        // Relies on setupPaths having set base.dir, either from the command line or from the jar
        // location.
        wac.setWar(System.getProperty("base.dir") + "/oars.war");
        wac.setContextPath("/");
        server.setHandler(wac);

        // Makes the JVM shutdown triggered by System.exit, such as from the tray menu, stop the
        // server as well.
        server.setStopAtShutdown(true);
        server.start();
        server.join();
    }

    private void checkRun() {
        try {
            URL oars = new URL("http://localhost:" + port);
            URLConnection oc = oars.openConnection();

            // this should fail!
            oc.connect();

            // Reaching this line means a successful connect, so something already accepts
            // connections on the port.
            log.info("OARS client is already running - exitting.");
            System.exit(0);
        } catch (ConnectException e) {
            // Only a refused connection means the port is free. Any other connect failure is
            // logged and ends the process with -1.
            if (String.valueOf(e.getMessage()).startsWith("Connection refused")) {
                return; // server is not running
            }

            // something else is wrong
            log.info(e, e);
            System.exit(-1);
        } catch (IOException e) {
            log.error(e, e);
            System.exit(-1);
        }
    }

    private void setupPaths() {
        if (System.getProperty("base.dir") == null) {
            URL url = this.getClass().getResource("/test.properties");

            log.debug("Properties URL: " + url);

            // For a URL like file:/opt/app/oars.jar!/test.properties, the part before /oars.jar!
            // is file:/opt/app, which becomes the path /opt/app. If the resource is not inside
            // oars.jar, there is no marker and the process exits.
            String s = url.getFile();
            int pos = s.indexOf("/oars.jar!");

            if (pos >= 0) {
                System.setProperty("base.dir", new File(URI.create(s.substring(0, pos))).getPath());
            } else {
                log.error("Failed to find client WebApp realivet to path: " + s);
                System.exit(-1);
            }
        }

        log.info("base.dir = " + System.getProperty("base.dir"));
    }

    private void trayicon() {
        // check the SystemTray is supported
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();

            URL imgURL = this.getClass().getResource("/tray.gif");

            Image image = Toolkit.getDefaultToolkit().getImage(imgURL);
            MouseListener mouseListener = new MouseListener() {
                @Override
				public void mouseClicked(MouseEvent e) {
                }

                @Override
				public void mouseEntered(MouseEvent e) {
                }

                @Override
				public void mouseExited(MouseEvent e) {
                }

                @Override
				public void mousePressed(MouseEvent e) {
                }

                @Override
				public void mouseReleased(MouseEvent e) {
                }
            };

            ActionListener exitListener = new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent e) {
                    log.info("Exiting...");
                    // The exit runs the shutdown hook registered by setStopAtShutdown, which stops
                    // Jetty.
                    System.exit(0);
                }
            };

            PopupMenu popup = new PopupMenu();
            MenuItem defaultItem = new MenuItem("Exit OARS");
            defaultItem.addActionListener(exitListener);
            popup.add(defaultItem);
            trayIcon = new TrayIcon(image, "OARS", popup);

            trayIcon.setImageAutoSize(true);
            trayIcon.addMouseListener(mouseListener);

            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                log.error("TrayIcon could not be added.");
            }
        }
    }

}
