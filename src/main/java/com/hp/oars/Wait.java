/*
 * Waits until something accepts connections on the local port given as the first argument, giving
 * up after maxWait rounds of roughly one second each. Each round first tries an HTTP connect
 * through checkRun, then a plain socket, and prints a dot when the socket is refused. Errors from
 * parsing the argument or from waiting are swallowed, so the process ends quietly whether or not
 * the port opened.
 */
package com.hp.oars;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class Wait {
    private static int maxWait = 60;
    
    public static void main(String[] args) {
        try {
        	new Wait().go(Integer.parseInt(args[0]));
        } catch (Exception e) {
        }        
    }

    private void go(int port) throws UnknownHostException, IOException {
    	// wait for a short period of time
    	try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
		}
    	
        // With maxWait at 60, the wait lasts about 60 seconds plus the initial 100 ms before the
        // loop ends without success.
        for(int i = 0; i < maxWait; i++) {
        	try {
        		if(checkRun(port)) return;
        		Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
	
	        try {        	
	            new Socket("localhost", port);
	            return;
	        } catch (ConnectException e) {
	        	if (String.valueOf(e.getMessage()).startsWith("Connection refused")) {
	        		System.out.print(".");
	        	}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
    }

    private boolean checkRun(int port) {
        try {
            URL oars = new URL("http://localhost:" + port);
            URLConnection oc = oars.openConnection();

            oc.connect();
            
            return true;
        } catch (ConnectException e) {
        	return false;
        } catch (IOException e) {
            // Any other I/O error ends the whole process with -1 instead of retrying.
            System.exit(-1);
        }
        
        return false;
    }
}
