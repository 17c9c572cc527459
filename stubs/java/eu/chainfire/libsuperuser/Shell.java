/*
 * Stand-in for the superuser library's Shell (eu.chainfire:libsuperuser), which no registry here
 * serves. It holds only what DaemonService calls: a command runs in this machine's sh or su, and
 * its output lines come back.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Shell {
	/**
	 * Runs the command in the given shell, which reads it from standard input.
	 *
	 * @return the output lines, standard error included, or null when the shell can't be run
	 */
	static List<String> run(String shell, String command) {
		try {
			Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
			try (OutputStream standardInput = process.getOutputStream()) {
				standardInput.write((command + "\n").getBytes());
			}
			List<String> lines = new ArrayList<String>();
			try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = output.readLine()) != null)
					lines.add(line);
			}
			process.waitFor();
			return lines;
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public static class SH {
		public static List<String> run(String command) {
			return Shell.run("sh", command);
		}
	}

	public static class SU {
		public static List<String> run(String command) {
			return Shell.run("su", command);
		}

		/** Whether su gives a root shell. */
		public static boolean available() {
			List<String> id = run("id -u");
			return id != null && id.contains("0");
		}
	}
}
