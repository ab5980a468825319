/*
 * Lists EC2 regions with a code and a place name, and ranks them by measured HTTP latency.
 * getRegionsByLatency runs one check per region concurrently, each averaging several HEAD round
 * trips. It then keeps either the first success or all successes sorted ascending. getRegionByCode
 * and getRegionCodes map between code strings and the constants.
 */
package com.nortetix.aws;

import com.nortetix.data.tuple.Pair;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.DebugTimer;
import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum  Region {

	usEast1(      "us-east-1",        "Virginia"),
	usEast2(      "us-east-2",        "Ohio"),
	usWest1(      "us-west-1",        "California"),
	usWest2(      "us-west-2",        "Oregon"),
	afSouth1(     "af-south-1",       "Cape Town"),
	apEast1(      "ap-east-1",        "Hong Kong"),
	apSouth1(     "ap-south-1",       "Mumbai"),
	apNortheast1( "ap-northeast-1",   "Tokyo"),
	apNortheast2( "ap-northeast-2",   "Seoul"),
	apNortheast3( "ap-northeast-3",   "Osaka-Local"),
	apSoutheast1( "ap-southeast-1",   "Singapore"),
	apSoutheast2( "ap-southeast-2",   "Sydney"),
	caCentral1(   "ca-central-1",     "Montreal"),
	cnNorth1(     "cn-north-1",       "Beijing"),
	cnNorthwest1( "cn-northwest-1",   "China (Ningxia)"),
	euCentral1(   "eu-central-1",     "Frankfurt"),
	euSouth1(     "eu-south-1",       "Milan"),
	euWest1(      "eu-west-1",        "Ireland"),
	euWest2(      "eu-west-2",        "London"),
	euWest3(      "eu-west-3",        "Paris"),
	euNorth1(     "eu-north-1",       "Stockholm"),
	meSouth1(     "me-south-1",       "Middle East (Bahrain)"),
	saEast1(      "sa-east-1",        "São Paulo");

	private static final Logger log = Logger.getLogger(Region.class.getName());

	public final String code;
	public final String location;

	Region(String code, String location) {
		this.code = code;
		this.location = location;
	}

	/**
	 * Regions whose checks fail or are cancelled are left out. With onlyFastest the list holds at
	 * most one region, and it is empty when no check succeeds in time.
	 */
	@NotNull
	public static List<Region> getRegionsByLatency(int testCount, @Nullable Integer maxWaitTime, boolean onlyFastest, boolean detailedLogging) throws InterruptedException {

		// A null maxWaitTime becomes Integer.MAX_VALUE milliseconds, which every wait below uses.
		int timeout = maxWaitTime == null ? Integer.MAX_VALUE : maxWaitTime;

		// Copied into an ArrayList because the list from Arrays.asList rejects remove.
		Collection<Region> allRegions = new ArrayList<>(Arrays.asList(Region.values()));

		// Remove regions that aren't available
		allRegions.remove(Region.cnNorthwest1);
		allRegions.remove(Region.cnNorth1);

		try (DebugTimer dt = new DebugTimer("Starting threads to check ping times to " + allRegions.size() + " regions", detailedLogging)) {
			// One thread per region, 21 after the removals, so every check starts at once.
			ExecutorService worker = Executors.newFixedThreadPool(allRegions.size(), new MyThreadFactory("getRegionsByLatency"));
			try {
				List<Callable<Pair<Region, Long>>> checks = allRegions.stream().map(region -> (Callable<Pair<Region, Long>>) () -> {
					int successCount = 0;
					long duration = 0;
					URL testUrl = IOUtils.toUrl("http://ec2." + region.code + ".amazonaws.com");
					dt.markTime("Running " + testCount + " latency tests for " + region.code);
					IOException lastFailure = null;
					// Each attempt opens a fresh connection; only attempts that get a response add
					// to duration and successCount.
					for (int n = 1; n <= testCount; n++) {
						try {
							HttpURLConnection connection = (HttpURLConnection) testUrl.openConnection();
							connection.setRequestMethod("HEAD");
							long startTime = System.currentTimeMillis();
							connection.getResponseCode();
							duration += System.currentTimeMillis() - startTime;
							successCount++;
						} catch (IOException e) {
							lastFailure = new IOException("Failed to connect to region " + region, e);
						}
					}
					if (successCount > 0) {
						// Example: testCount 3 with replies in 40 and 60 ms and one failure gives
						// duration 100, successCount 2, average 50.
						long averageLatency = duration / successCount;
						return new Pair<>(region, averageLatency);
					} else if (lastFailure != null) {
						throw lastFailure;
					} else {
						// Reached when testCount is zero or negative, since the loop then never
						// runs.
						throw new RuntimeException("successCount was 0, but lastFailure is null");
					}
				}).collect(Collectors.toList());

				List<Pair<Region, Long>> result;
				if (onlyFastest) {
					try {
						// invokeAny returns whichever check finishes successfully first; a timeout
						// or every check failing lands in the catch below.
						result = Collections.singletonList(worker.invokeAny(checks, timeout, TimeUnit.MILLISECONDS));
						log.info("Ping time for fastest region (" + result.get(0).a + ") is " + result.get(0).b + " milliseconds");
					} catch (Exception e) {
						log.log(Level.WARNING, "Could not establish a successful connection to any region", e);
						return Collections.emptyList();
					}
				} else {
					// invokeAll waits until every check has finished or maxWaitTime has passed;
					// checks still running then are cancelled.
					List<Future<Pair<Region, Long>>> futures = worker.invokeAll(checks, timeout, TimeUnit.MILLISECONDS);

					result = futures.stream().map(f -> {
						try {
							// Futures from invokeAll are done, so get returns at once. A cancelled
							// or failed check throws, is logged and becomes null, and is then
							// filtered out.
							return f.get(timeout, TimeUnit.MILLISECONDS);
						} catch (Exception e) {
							log.log(Level.WARNING, e.getMessage(), e);
							return null;
						}
					}).filter(Objects::nonNull).sorted(Comparator.comparingLong(o -> o.b)).collect(Collectors.toList());
				}
				return result.stream().map(pair -> pair.a).collect(Collectors.toList());
			} finally {
				// Interrupts checks still running on every exit path, including the early return
				// in the onlyFastest catch.
				worker.shutdownNow();
			}
		}
	}

	/**
	 * Null maps to usEast1. Other codes must match exactly, case included, or the exception lists
	 * every valid code.
	 */
	public static Region getRegionByCode(String code) {
		if (code == null) {
			return usEast1;
		}
		for (Region region : values()) {
			if (code.equals(region.code)) {
				return region;
			}
		}
		throw new IllegalArgumentException("No region found for code: " + code + ".  Valid values are:\n" + getRegionCodes());
	}

	public static String getRegionCodes() {
		return Arrays.stream(Region.values()).map(Region::getCode).collect(Collectors.joining("\n"));
	}

	public String getCode() {
		return code;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Yields the place name, so usEast1 prints as Virginia, including in the failure message built
	 * in the latency check.
	 */
	@Override
	public String toString() {
		return location;
	}
}
