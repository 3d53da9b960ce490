package com.lx862.mtrmap;

import host.Launch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs example/network.txt, with lines added or overriding it, through the stand-in host in a fresh game. */
final class HostRun {
	final String report;

	HostRun(String... lines) throws Exception {
		List<String> scenario = new ArrayList<>(Files.readAllLines(Path.of("example/network.txt")));
		// The caller's lines come after the example and these two, so they can override it
		scenario.addAll(List.of("run 1.5", "png target/test-map.png"));
		scenario.addAll(List.of(lines));
		// host.Game is reached through Launch.gameLoader() by reflection, not imported, so the
		// game runs inside that loader
		report = (String) Class.forName("host.Game", true, Launch.gameLoader()).getMethod("report", List.class).invoke(null, scenario);
	}

	String line(String prefix) {
		// An empty string when no line has the prefix, so later matches find nothing
		return report.lines().filter(line -> line.startsWith(prefix)).findFirst().orElse("");
	}

	/** Quads drawn in that colour. */
	int quads(String rgb) {
		Matcher matcher = Pattern.compile(rgb + "=(\\d+)").matcher(line("quads:"));
		// Zero when the colour has no entry on the quads line
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}

	/** x and z after a word of a line: a train's server head, or its client lead car's centre or nose. */
	double[] position(String prefix, String word) {
		Matcher matcher = Pattern.compile(word + " (-?[\\d.]+) (-?[\\d.]+)").matcher(line(prefix));
		// If the line lacks the word, find() fails and group() throws IllegalStateException
		matcher.find();
		return new double[] {Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2))};
	}
}
