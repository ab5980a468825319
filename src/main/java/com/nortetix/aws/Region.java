/*
 * Lists the AWS regions with a code and a place name, looks a region up by code, and ranks regions
 * by measured latency. getRegionsByLatency gives each region its own pool thread, where a check
 * times HEAD requests through AwsRequest.openConnection, so the endpoint system property redirects
 * these too. The calling thread polls the futures every 100 ms until enough checks succeeded or
 * all finished, then sorts by average latency. toString gives the place name, so code that needs
 * the region code must use getCode.
 */
package com.nortetix.aws;

import com.nortetix.data.tuple.Pair;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.DebugTimer;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum Region {

   usEast1("us-east-1", "Virginia"),
   usEast2("us-east-2", "Ohio"),
   usWest1("us-west-1", "California"),
   usWest2("us-west-2", "Oregon"),
   afSouth1("af-south-1", "Cape Town"),
   apEast1("ap-east-1", "Hong Kong"),
   apSouth1("ap-south-1", "Mumbai"),
   apSouth2("ap-south-2", "Hyderabad"),
   apNortheast1("ap-northeast-1", "Tokyo"),
   apNortheast2("ap-northeast-2", "Seoul"),
   apNortheast3("ap-northeast-3", "Osaka-Local"),
   apSoutheast1("ap-southeast-1", "Singapore"),
   apSoutheast2("ap-southeast-2", "Sydney"),
   apSoutheast3("ap-southeast-3", "Jakarta"),
   apSoutheast4("ap-southeast-4", "Melbourne"),
   caCentral1("ca-central-1", "Montreal"),
   cnNorth1("cn-north-1", "Beijing"),
   cnNorthwest1("cn-northwest-1", "China (Ningxia)"),
   euCentral1("eu-central-1", "Frankfurt"),
   euCentral2("eu-central-2", "Zurich"),
   euSouth1("eu-south-1", "Milan"),
   euSouth2("eu-south-2", "Spain"),
   euWest1("eu-west-1", "Ireland"),
   euWest2("eu-west-2", "London"),
   euWest3("eu-west-3", "Paris"),
   euNorth1("eu-north-1", "Stockholm"),
   meSouth1("me-south-1", "Middle East (Bahrain)"),
   meCentral1("me-central-1", "Middle East (UAE)"),
   saEast1("sa-east-1", "S\u00e3o Paulo");

   private final static Logger log = Logger.getLogger(Region.class.getName());

   /**
    * Sends testCount HEAD requests to each region's EC2 endpoint and returns regions in ascending
    * order of average latency. China regions are excluded. maxWaitTime is both the connect and the
    * read timeout for each request; null uses Integer.MAX_VALUE. If minResultCount is null, every
    * region is waited for. A failed check never counts as a result; once every check has finished,
    * the regions that succeeded are returned, even when fewer than minResultCount.
    */
   public static @NotNull List<Region> getRegionsByLatency(int testCount, @Nullable Integer maxWaitTime, @Nullable Integer minResultCount,
                                                           boolean detailedLogging) throws InterruptedException {
      // The same value serves as both the connect and the read timeout of every test request.
      int timeout = maxWaitTime == null ? Integer.MAX_VALUE : maxWaitTime;
      Collection<Region> allRegions = new ArrayList<>(Arrays.asList(Region.values()));
      allRegions.remove(Region.cnNorthwest1);
      allRegions.remove(Region.cnNorth1);
      try (DebugTimer dt = new DebugTimer("Starting threads to check ping times to " + allRegions.size() + " regions", detailedLogging)) {
         // One thread per region lets all checks run at once; the finally block's shutdownNow
         // interrupts checks still running once an early return happens.
         ExecutorService worker = Executors.newFixedThreadPool(allRegions.size(), new MyThreadFactory("getRegionsByLatency"));
         try {
            List<Callable<Pair<Region, Long>>> checks = allRegions.stream().map(region -> (Callable<Pair<Region, Long>>) () -> {
               int successCount = 0;
               long duration = 0L;
               // Only the response code is read, so any HTTP status counts as success; only an
               // IOException counts as a failure.
               URL testUrl = IOUtils.toUrl("http://ec2." + region.getCode() + ".amazonaws.com");
               dt.markTime("Running " + testCount + " latency tests for " + region.getCode());
               IOException lastFailure = null;
               for(int n = 1; n <= testCount; ++n) {
                  try {
                     HttpURLConnection connection = AwsRequest.openConnection(testUrl);
                     connection.setConnectTimeout(timeout);
                     connection.setReadTimeout(timeout);
                     connection.setRequestMethod("HEAD");
                     // openConnection does not connect, so the measured time includes connecting
                     // as well as waiting for the response; failed attempts add nothing to
                     // duration.
                     long startTime = System.currentTimeMillis();
                     connection.getResponseCode();
                     duration += System.currentTimeMillis() - startTime;
                     successCount++;
                  }
                  catch (IOException e) {
                        // Each failing attempt replaces the previous one, so only the last failure
                        // is rethrown when no attempt succeeded.
                        lastFailure = new IOException("Failed to connect to region " + region + "; " + e.toString(), e);
                  }
               }
               if (successCount > 0) {
                  // Integer division over successful attempts only, e.g. 3 successes totalling 250
                  // ms give 83.
                  long averageLatency = duration / successCount;
                  return new Pair<>(region, averageLatency);
               }
               else if (lastFailure != null) {
                  throw lastFailure;
               }
               else throw new RuntimeException("successCount was 0, but lastFailure is null");
            }).toList();
            List<Pair<Region, Long>> result = new ArrayList<>();
            List<Future<Pair<Region, Long>>> futures = checks.stream().map(worker::submit).toList();
            Set<String> reportedErrors = new HashSet<>();
            // Poll the finished checks until either all checks finished (minResultCount unset or
            // out of reach) or at least minResultCount regions succeeded.
            while (true) {
               // Rebuilt on every poll from all finished futures. reportedErrors keeps the same
               // failure from being logged again on each pass. Done is read first, so a check
               // finishing during the pass is not left out of a final result.
               boolean allDone = futures.stream().allMatch(Future::isDone);
               result.clear();
               futures.stream().
                       filter(Future::isDone).
                       forEach(finished -> {
                          try {
                             result.add(finished.get());
                          }
                          catch (Exception e) {
                             // Failures are logged once per distinct message, because the same
                             // futures are read again on every poll.
                             if (reportedErrors.add(e.getMessage())) {
                                log.log(Level.WARNING, "Check failed: " + e.getMessage());
                             }
                          }
                       });
               log.info("result.size is %d; minResultCount is %d".formatted(result.size(), minResultCount));
               // With minResultCount 3 and only 2 successes so far, the loop sleeps and polls
               // again; a minResultCount of 0 or less returns on the first pass, possibly an empty
               // list.
               if (allDone ||
                       (minResultCount != null && result.size() >= minResultCount)) {
                  // b holds the average latency, so the fastest region comes first.
                  result.sort(Comparator.comparingLong(o -> o.b));
                  return result.stream().map(pair -> pair.a).collect(Collectors.toList());
               }
               ThreadUtil.sleepProduction(100);
            }
         }
         finally {
            worker.shutdownNow();
         }
      }
   }

   public static Region getRegionByCode(String code) {
      // A null code falls back to usEast1 instead of failing.
      if (code == null) return usEast1;
      for (Region region : Region.values()) {
         // The match is exact and case-sensitive against values such as us-east-1.
         if (code.equals(region.code)) return region;
      }
      throw new IllegalArgumentException("No region found for code: " + code +
              ".  Valid values are:\n" + Region.getRegionCodes());
   }

   public static String getRegionCodes() {
      return Arrays.stream(Region.values()).map(Region::getCode).collect(Collectors.joining("\n"));
   }

   /**
    * code is the region identifier used in host names and lookups; location is the place name
    * shown by toString.
    */
   public final String code, location;

   Region(String code, String location) {
      this.code = code;
      this.location = location;
   }

   public String getCode() { return code; }

   public String getLocation() { return location; }

   @Override
   public String toString() {
      // Returns the place name, such as Virginia, not the code, so it cannot be passed to
      // getRegionByCode.
      return location;
   }

}
