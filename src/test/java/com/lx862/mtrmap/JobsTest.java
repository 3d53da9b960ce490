package com.lx862.mtrmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** One run of the mod through the stand-in host per job. */
class JobsTest {
	private static HostRun example;

	// The example as it is, run once for the tests that read it
	private static synchronized HostRun example() throws Exception {
		// Built on first use and shared; synchronized so tests run in parallel still build it once
		if (example == null)
			example = new HostRun();
		return example;
	}

	private static void assertCarsOnServerTrains(HostRun run) {
		assertTrue(run.report.contains("client: 4 trains, 14 cars"), run.report);
		for (int train = 1; train <= 4; train++) {
			double[] head = run.position("server train " + train + " ", "head");
			double[] car = run.position("client train " + train + ":", "at");
			// Half a car behind the head, and up to half a second behind the server
			assertTrue(Math.hypot(head[0] - car[0], head[1] - car[1]) < 40, run.report);
			assertNoseLeads(run, train);
		}
	}

	// The head arrow sits at the end of the lead car that is nearer the server's head
	private static void assertNoseLeads(HostRun run, int train) {
		double[] head = run.position("server train " + train + " ", "head");
		double[] car = run.position("client train " + train + ":", "at");
		double[] nose = run.position("client train " + train + ":", "nose");
		// The nose must be strictly nearer the head than the car's centre, or the arrow points
		// backwards
		assertTrue(Math.hypot(head[0] - nose[0], head[1] - nose[1]) < Math.hypot(head[0] - car[0], head[1] - car[1]), run.report);
	}

	@Test
	void serverStreamsTrainsToTheClient() throws Exception {
		HostRun run = example();
		assertEquals("status: Trains: 4", run.line("status:"));
		assertCarsOnServerTrains(run);
		// A 4-block car runs on one bogie
		assertNoseLeads(new HostRun("train 5 - mtr:railcar 1 4 3 d1 50 0"), 5);
	}

	@Test
	void dimensionWithoutSimulatorShowsError() throws Exception {
		HostRun run = new HostRun("view minecraft/the_nether 112 32 2.4");
		// The nether has no simulator, so the stream reports an error and keeps no cars
		assertEquals("status: Trains: stream error, retrying", run.line("status:"));
		assertEquals("client: 0 trains, 0 cars", run.line("client:"));
	}

	@Test
	void nearbyTrainsWithoutNetworkSync() throws Exception {
		HostRun run = new HostRun("config networkSyncEnabled false");
		assertEquals("status: Trains: nearby only", run.line("status:"));
		assertCarsOnServerTrains(run);
	}

	@Test
	void overlayDrawsTracksRoutesAndHighSpeedBlocks() throws Exception {
		HostRun run = example();
		assertTrue(run.quads("404040") > 0 && run.quads("d2232a") > 0 && run.quads("0075c2") > 0 && run.quads("c9a227") > 0, run.report);
		// White blocks on the high-speed route, beside the white of the car symbols
		HostRun normal = new HostRun("route gold C9A227 NORMAL west,east Express Rail");
		assertTrue(normal.quads("ffffff") < run.quads("ffffff"), normal.report);
		// The 172431 count, which trainCarsEnabled false takes to zero below, stays equal, so only
		// the route's blocks changed
		assertEquals(run.quads("172431"), normal.quads("172431"));
	}

	@Test
	void tooltipNamesTheCarUnderTheMouse() throws Exception {
		assertEquals("tooltip: SP1900 EMU | › Tsuen Wan Line → Tsuen Wan | 4 cars", example().line("tooltip:"));
		// At (424, 173) the mouse is over the railcar, whose missing route and destination show as
		// dashes
		assertEquals("tooltip: Diesel Railcar | › — → — | 1 cars", new HostRun("mouse 424 173").line("tooltip:"));
	}

	@Test
	void configTogglesRemoveWhatTheyName() throws Exception {
		HostRun all = example();
		HostRun noTracks = new HostRun("config trackLinesEnabled false");
		assertTrue(noTracks.quads("404040") < all.quads("404040"), noTracks.report);
		HostRun noRoutes = new HostRun("config routeLinesEnabled false");
		// Not zero: with route lines off, 4 quads of this colour still come from elsewhere in the
		// scene
		assertEquals(4, noRoutes.quads("d2232a"), noRoutes.report);
		HostRun noCars = new HostRun("config trainCarsEnabled false");
		assertEquals(0, noCars.quads("172431"), noCars.report);
		// With cars off the status line keeps its prefix and has no text
		assertEquals("status: ", noCars.line("status:"));
		// Turning the mod off draws no quads of any colour
		assertEquals("quads: 0 {}", new HostRun("config enabled false").line("quads:"));
	}
}
