package cn.com.ralvivan.porting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command in a shell and returns its output lines: standard output, then standard error.
 */
public class CommunicateShell {
	public static List<String> postShellComm(String command) {
		List<String> lines = new ArrayList<String>();
		try {
			// stderr goes to a file, so a command that writes much of it cannot block on a full pipe
			File errFile = File.createTempFile("shell", ".err");
			Process process = new ProcessBuilder("sh", "-c", command).redirectError(errFile).start();
			process.getOutputStream().close();
			readLines(process.getInputStream(), lines);
			process.waitFor();
			readLines(new FileInputStream(errFile), lines);
			errFile.delete();
		} catch (Exception e) {
			lines.add(e.toString());
		}
		return lines;
	}

	private static void readLines(InputStream in, List<String> lines) throws java.io.IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		reader.close();
	}
}
