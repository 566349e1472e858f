package mview.plugin;

import java.io.IOException;
import java.nio.file.Files;

import mdcpk.cmn.Config;

/** Gives each test JVM its own empty settings home, so the shipped defaults are what the code reads first. */
public final class BusTestHome {
	private BusTestHome() {}

	public static void use() {
		try {
			System.setProperty("bus.home", Files.createTempDirectory("bus-home").toString());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Config.reload();
	}
}
