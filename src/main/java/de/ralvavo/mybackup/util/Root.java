/*
 * Runs shell commands through one long-lived su process: execute starts it on first use and writes
 * each command to its standard input, and osRes reads its output. Commands are not awaited, so
 * callers use waitForResults or waitForCommandEnd, which both need an earlier execute, and exit
 * ends the session.
 */
package de.ralvavo.mybackup.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Root {
	private Process suProcess = null;
	private DataOutputStream osCmd;
    public DataInputStream osRes;
	
	public boolean hasRoot() {
		try {	
			// True only if the first output line of id contains uid=0; readLine blocks until su
			// writes a line.
			if (this.execute("id")) {
				String r = this.osRes.readLine();
				if (r != null && r.contains("uid=0")) {						
					return true;
				}
			}
		} catch (IOException e) {
			Logger.notice(e);
		}
		
		return false;
	}
	
	public boolean execute(String cmd) {
		try {
			if (suProcess == null) {
				Logger.debug("Starting root session");
				suProcess = Runtime.getRuntime().exec("su");
				osCmd = new DataOutputStream(suProcess.getOutputStream());
                osRes = new DataInputStream(suProcess.getInputStream());
			}
			if (osCmd != null && osRes != null) {
				Logger.debug("Executing as root: [" + cmd + "]");
				osCmd.writeBytes(cmd + "\n");
				osCmd.flush();
				// true means the command was written, not that it ran or succeeded.
				return true;
			} else {
				osCmd.close();
				osRes.close();
				suProcess = null;
				Logger.notice("Can't get root access or denied by user");
				return false;
			}
		} catch (Exception e) {
			// a broken pipe: the su process is ended, not left running
			if (suProcess != null) suProcess.destroy();
			suProcess = null;
			Logger.notice("Root access rejected [" + e.getClass().getName() + "] : " + e.getMessage());
			return false;
		}
	}
	
	public void waitForResults() throws IOException {
		waitForResults(500);
	}
	
	public void waitForResults(long timeOut) throws IOException {
		long startTime = System.currentTimeMillis();
		// Spins until output is available or timeOut milliseconds pass, and returns either way
		// without telling which.
		while (osRes.available() == 0) {
			if (System.currentTimeMillis() >= startTime + timeOut) {
				// loop is taking too long.. we'll continue with our code and hope that the cmd is complete
				break;
			}
		}
	}
	
	public int waitForCommandEnd() {
		try {
			// Blocks until su exits, which in this class follows the exit command; returns -1 if
			// interrupted.
			return suProcess.waitFor();
		} catch (InterruptedException e) {
			Logger.crit(e);
		}
		return -1;
	}
	
	public void exit() {
		if (suProcess != null) {
			try {
				Logger.debug("Terminating root session");
				osCmd.writeBytes("exit\n");
				osCmd.flush();
				osCmd.close();
				osRes.close();
				this.waitForCommandEnd();
				suProcess = null;
			} catch (IOException e) {
				Logger.crit(e);
			}
		}
	}
}
