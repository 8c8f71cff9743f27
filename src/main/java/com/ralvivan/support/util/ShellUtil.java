package com.ralvivan.support.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs shell commands on the device and returns their output lines, standard error included.
 * execute runs as root through su; exec runs in the shell opened by open, or else in a new sh.
 */
public final class ShellUtil {
	private static final String TAG = "ShellUtil";
	private static final String END = "__SHELL_UTIL_END__";
	private static boolean verbose = true;
	private static boolean savedVerbose = true;
	private static Process session;
	private static BufferedReader sessionOut;

	private ShellUtil() {
	}

	public static List<String> execute(String command) {
		return run(new String[]{"su", "-c", command});
	}

	public static synchronized List<String> exec(String command) {
		if (session == null)
			return runCommand(command);
		log(command);
		List<String> lines = new ArrayList<String>();
		try {
			OutputStream in = session.getOutputStream();
			in.write((command + "\necho " + END + "\n").getBytes());
			in.flush();
			String line;
			while ((line = sessionOut.readLine()) != null) {
				if (line.endsWith(END)) {
					if (line.length() > END.length())
						lines.add(line.substring(0, line.length() - END.length()));
					break;
				}
				lines.add(line);
			}
		} catch (IOException e) {
			SenterLog.error(TAG, command, e);
			close();
		}
		return lines;
	}

	public static void run(String command) {
		exec(command);
	}

	public static List<String> runCommand(String command) {
		return runCommand(command, null);
	}

	/**
	 * @param env the environment as name=value pairs, or null to keep this process's one
	 */
	public static List<String> runCommand(String command, String[] env) {
		ProcessBuilder builder = new ProcessBuilder("sh", "-c", command);
		if (env != null) {
			builder.environment().clear();
			for (String pair : env)
				builder.environment().put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		return run(builder);
	}

	/**
	 * Opens one shell, as root or not, that later exec calls share until close.
	 */
	public static synchronized void open(boolean root) {
		close();
		try {
			session = new ProcessBuilder(root ? "su" : "sh").redirectErrorStream(true).start();
			sessionOut = new BufferedReader(new InputStreamReader(session.getInputStream()));
		} catch (IOException e) {
			SenterLog.error(TAG, "open", e);
		}
	}

	public static synchronized void close() {
		if (session != null) {
			session.destroy();
			session = null;
		}
	}

	public static synchronized void setVerbose(boolean on) {
		savedVerbose = verbose;
		verbose = on;
	}

	public static synchronized void restoreVerbose() {
		verbose = savedVerbose;
	}

	private static List<String> run(String[] command) {
		return run(new ProcessBuilder(command));
	}

	private static List<String> run(ProcessBuilder builder) {
		log(builder.command().get(builder.command().size() - 1));
		List<String> lines = new ArrayList<String>();
		try {
			Process process = builder.redirectErrorStream(true).start();
			process.getOutputStream().close();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = out.readLine()) != null)
				lines.add(line);
			process.waitFor();
		} catch (IOException e) {
			SenterLog.error(TAG, builder.command(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return lines;
	}

	private static synchronized void log(String command) {
		if (verbose)
			SenterLog.verbose(TAG, command);
	}
}
