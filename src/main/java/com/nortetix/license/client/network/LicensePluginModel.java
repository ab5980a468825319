/*
 * Decides whether a registration's license is valid, using either an online session with a license
 * server or an offline check, and keeps that session alive afterwards. Callers get one shared
 * instance from getLicensePluginModel and call checkLicense on it. Order IDs listed in
 * offlineOrderIds skip the server entirely. For other orders, the first check contacts the server
 * through OnlineModel and falls back to OfflineModel on network failure. When
 * params.keepConnectionOpen is set, a daemon KeepAliveThread then polls the server, sharing
 * heartbeatSharedLock and its condition with forceUpdate. close stops that thread or sends the
 * disconnect itself.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.TimeoutTask;
import com.nortetix.util.PropertiesHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.Nullable;

public class LicensePluginModel {
	static final boolean ALLOW_OFFLINE_LICENSE_CHECK = true;
	private static final Logger log = Logger.getLogger(LicensePluginModel.class.getName());
	/**
	 * Maps an order ID to an optional replacement maximum release date; a key with a null value
	 * still forces offline verification but leaves the license unchanged.
	 */
	private static final Map<Integer,Long> offlineOrderIds = new HashMap<>();

	
	private final LicenseParams params;
	/**
	 * Created lazily by getLicenseThread and cleared by shutdownLicenseThread, so null means no
	 * heartbeat thread has been started or it has been shut down.
	 */
	private volatile KeepAliveThread _keepAliveThread;
	/**
	 * Null until a check succeeds, and reset to null by registrationDidChange, which makes the
	 * next checkLicense contact the server again.
	 */
	private String sessionId;
	/**
	 * Polling interval in milliseconds, taken from the server response or set to 60000 by
	 * checkOffline; the keepalive loop raises it to at least 30000.
	 */
	private volatile int heartbeat = 0;
	/**
	 * The keepalive thread holds this lock for its whole run and releases it only while awaiting
	 * the condition, so forceUpdate can lock it only between polls.
	 */
	private final Lock heartbeatSharedLock = new ReentrantLock(false);
	private final Condition licenseServerResponseCondition = heartbeatSharedLock.newCondition();
	private OnlineModel onlineModel;
	private final PropertiesHolder offlineCachedProps;
	private Short productCode;

	/* Shared model, replaced when it is requested with different params
	 * or when its license no longer checks out
	 */
	private static LicensePluginModel sharedModel = null;

	static {
		/* Orders that are always verified offline
		 */
		addOfflineOrderId(36299);
		addOfflineOrderId(57798);
		addOfflineOrderId(59082);
		addOfflineOrderId(63837);
		addOfflineOrderId(63838);
		addOfflineOrderId(63839);
		addOfflineOrderId(63840);
		addOfflineOrderId(63841);
		addOfflineOrderId(53734);

		addOfflineOrderId(0);

		addOfflineOrderId(62527);
		addOfflineOrderId(61277);
		addOfflineOrderId(64887);
		addOfflineOrderId(40024);

		addOfflineOrderId(11086);
		addOfflineOrderId(14155);
		addOfflineOrderId(65782);
		addOfflineOrderId(37554);
		addOfflineOrderId(52218);
		addOfflineOrderId(63933);
		addOfflineOrderId(63934);
		addOfflineOrderId(67398);
		addOfflineOrderId(34459);
		addOfflineOrderId(63189);
		addOfflineOrderId(67720);

		addOfflineOrderId(44160);
		addOfflineOrderId(67534);
		addOfflineOrderId(69277);
		addOfflineOrderId(69753);
		addOfflineOrderId(67028);
		addOfflineOrderId(44711);
		addOfflineOrderId(58866);

		addOfflineOrderId(88304);
		addOfflineOrderId(62308);
		addOfflineOrderId(8988);
		addOfflineOrderId(54680);
		addOfflineOrderId(55067);
		addOfflineOrderId(70510);
		addOfflineOrderId(74861);
		addOfflineOrderId(76455);
		addOfflineOrderId(81505);
		addOfflineOrderId(78534);
		addOfflineOrderId(77030);
		addOfflineOrderId(77819);
		addOfflineOrderId(73810);
		addOfflineOrderId(80394);
		addOfflineOrderId(34835);
		addOfflineOrderId(81300);
		addOfflineOrderId(82645);
		addOfflineOrderId(83159);
		addOfflineOrderId(79272);
		addOfflineOrderId(83537);
		addOfflineOrderId(72594);
		addOfflineOrderId(85731);
		addOfflineOrderId(59767);
		addOfflineOrderId(85650);
		addOfflineOrderId(42751);
		addOfflineOrderId(86744);
		addOfflineOrderId(44160);
		addOfflineOrderId(90976);
		addOfflineOrderId(91561);
		addOfflineOrderId(90283);
		addOfflineOrderId(92961);
		addOfflineOrderId(90392);
		addOfflineOrderId(86019);

		addOfflineOrderId(64238);

		addOfflineOrderId(90253);
		addOfflineOrderId(93889);
		addOfflineOrderId(96865);
		addOfflineOrderId(95188);
		addOfflineOrderId(99189);
		addOfflineOrderId(99231);
		addOfflineOrderId(99468);
		addOfflineOrderId(100007);
		addOfflineOrderId(100009);
		addOfflineOrderId(106873);
		addOfflineOrderId(107378);
		addOfflineOrderId(107026);
		addOfflineOrderId(107635);
		addOfflineOrderId(109124);
		addOfflineOrderId(110328);
		addOfflineOrderId(111580);
		addOfflineOrderId(107551);
		addOfflineOrderId(111554);
		addOfflineOrderId(113036);
		addOfflineOrderId(107284);
		addOfflineOrderId(101060);
		addOfflineOrderId(106019);
		addOfflineOrderId(113365);
		addOfflineOrderId(114338);
		addOfflineOrderId(114591);
		addOfflineOrderId(111300);
		addOfflineOrderId(114947);
		addOfflineOrderId(114186);
		addOfflineOrderId(115622);
		addOfflineOrderId(112188);
		addOfflineOrderId(113804);
		addOfflineOrderId(117677);
		addOfflineOrderId(117968);
		addOfflineOrderId(107428);
		addOfflineOrderId(119296);
		addOfflineOrderId(119417);
		addOfflineOrderId(119418);
		addOfflineOrderId(116217);
		addOfflineOrderId(117161);
		addOfflineOrderId(100112);
		addOfflineOrderId(121254);
		addOfflineOrderId(106328);
		addOfflineOrderId(107653);
		addOfflineOrderId(122398);
		addOfflineOrderId(105151);
		addOfflineOrderId(107365);
		addOfflineOrderId(122947);
		addOfflineOrderId(122971);
		addOfflineOrderId(125356);
		addOfflineOrderId(124776);
		addOfflineOrderId(123931);
		addOfflineOrderId(124776);
		addOfflineOrderId(123931);
		addOfflineOrderId(127258);
		addOfflineOrderId(127416);
		addOfflineOrderId(123323);
		addOfflineOrderId(129462);
		addOfflineOrderId(104195);
		addOfflineOrderId(130279);
		addOfflineOrderId(132050);
		addOfflineOrderId(131629);
		addOfflineOrderId(133606);
		addOfflineOrderId(137222);
		addOfflineOrderId(133606);
		addOfflineOrderId(134995);
		addOfflineOrderId(135397);
		addOfflineOrderId(105572);
		addOfflineOrderId(137220);

		addOfflineOrderId(138922);
		addOfflineOrderId(140647);
		addOfflineOrderId(140226);
		addOfflineOrderId(121326);
		addOfflineOrderId(141405);
		addOfflineOrderId(142831);
		addOfflineOrderId(121545);
		addOfflineOrderId(144167);
		addOfflineOrderId(125745);
		addOfflineOrderId(137306);
		addOfflineOrderId(127334);
		addOfflineOrderId(145733);
		addOfflineOrderId(147318);
		addOfflineOrderId(147013);
		addOfflineOrderId(147318);
		addOfflineOrderId(105815);
		addOfflineOrderId(137644);
		addOfflineOrderId(149798);

		addOfflineOrderId(132824);
		addOfflineOrderId(138416);
		addOfflineOrderId(124331);
		addOfflineOrderId(155667);
	}

	/**
	 * Returns the shared model for these params, so that the connection to the
	 * license server can be kept alive. A new model is created if the params differ
	 * from the shared one or if its license no longer checks out.
	 *
	 * @param params
	 * @param offlineCachedProps
	 * @return
	 */
	public static LicensePluginModel getLicensePluginModel(LicenseParams params, PropertiesHolder offlineCachedProps) {
		// Class-level lock, so concurrent callers always get the same instance and never both
		// create one.
		synchronized (LicensePluginModel.class) {
			// With different params, the old model is closed and replaced; close may wait up to
			// 6000 for the disconnect before the new model is built.
			if (sharedModel != null && !sharedModel.params.equals(params)) {
				sharedModel.close(6000);
				sharedModel = null;
			} else {
				// With equal params, the shared model is reused only if its registration still
				// passes checkLicense; an invalid one is dropped without being closed.
				if (sharedModel != null) {
					try {
						sharedModel.params.registration.checkLicense();
					} catch (InvalidLicenseException ile) {
						sharedModel = null;
					}
				}
				if (sharedModel != null)
					log.finer("Using existing LicensePluginModel because params match");
			}
			if (sharedModel == null) {
				sharedModel = new LicensePluginModel(params, offlineCachedProps);
			}
			return sharedModel;
		}
	}

	/**
	 * Builds the offline cache from the user preferences node named by packageName, then delegates
	 * to the shared-model lookup.
	 */
	public static LicensePluginModel getLicensePluginModel(LicenseParams params, String packageName) throws BackingStoreException {
		return getLicensePluginModel(params, new PropertiesHolder(Preferences.userRoot().node(packageName)));
	}

	private LicensePluginModel(LicenseParams params, PropertiesHolder offlineCachedProps) {
		this.offlineCachedProps = offlineCachedProps;
		this.params = params;
		log.info("Creating new OnlineModel for LicensePluginModel " + System.identityHashCode(this));
		onlineModel = new OnlineModel(params);
		try {
			// If reading the store number throws, productCode stays null; the shown code uses it
			// only in the thread name and log lines.
			productCode = params.registration.getStoreNumber();
		} catch (RuntimeException e) {
			log.log(Level.WARNING, "Couldn't get productId from params: " + params, e);
			//Oh well, we can do away with the productID
		}
	}

	/**
	 * Returns a session ID, or "demo" for demo registrations, and throws InvalidLicenseException
	 * when neither the online nor the offline path accepts the license.
	 */
	public String checkLicense() throws InvalidLicenseException {
		log.info("Checking license registered to: " + params.registration.getCompanyName());
		if (params.registration.isDemo()) {
			return "demo";
		}

		License unverifiedLicense = params.registration.getLicense(false);
		Number orderId = unverifiedLicense.getOrderID();

		// containsKey decides the path; the lookup below can still return null, as it does for IDs
		// added without a date.
		if (offlineOrderIds.containsKey(orderId.intValue())) {
			log.log(Level.INFO, orderId + " is set to use offline verification");
			sessionId = UUID.randomUUID().toString();
			Long replacementMaxReleaseDate = offlineOrderIds.get(orderId.intValue());
			// When a replacement date exists, a copy of the license with only the maximum release
			// date swapped is cached before the final check.
			if (replacementMaxReleaseDate != null) {
				License replacementLicense = new License(unverifiedLicense.getOrderID(),
						unverifiedLicense.getProductCode(),
						unverifiedLicense.getVersion(),
						unverifiedLicense.getVariant(),
						unverifiedLicense.getOrderDate(),
						unverifiedLicense.getExpirationDate(),
						replacementMaxReleaseDate,
						unverifiedLicense.getEncryptedKey(),
						unverifiedLicense.getRegisteredTo());
				params.registration.setCachedLicense(replacementLicense);
			}
			params.registration.checkLicense();
		} else {
			log.fine("Online license verification for orderId " + orderId);

			// Only the first successful check contacts the server directly; later calls reuse
			// sessionId and rely on the keepalive thread.
			if (sessionId==null) {
				try {
					checkLicenseOnServer();
				} catch (InvalidLicenseException e) {
					// A rejection from the server is rethrown as is, so an explicit invalid answer
					// is never overridden by the offline fallback.
					throw e;
				} catch (Exception e) {
					log.log(Level.WARNING, "Online server access failed; will do an offline check instead: " + e, e);
					try {
						sessionId = checkOffline();
					} catch (InvalidLicenseException ile) {
						// An offline failure reached after a network error is marked retryable,
						// since a later online attempt may succeed.
						ile.setPossibleToRetry(true);
						throw ile;
					}
				}
			}

			// The keepalive thread starts only after a session ID exists, so its first contact
			// carries that ID.
			if (params.keepConnectionOpen) {
				getLicenseThread(); //Make sure we are contacting the license server, and periodically check...
			}
			// Copies any key the server returned into the registration before the final
			// validation.
			if (!StringUtils.isEmpty(onlineModel.getLicenseKey())) {
				params.registration.setLicenseKey(onlineModel.getLicenseKey());
			}
			params.registration.checkLicense();
		}
		return sessionId;
	}

	/**
	 * Contacts the server, caches the returned key for later offline checks, then validates the
	 * registration locally. A failure to write the cache is only logged and does not fail the
	 * check.
	 */
	private void checkLicenseOnServer() throws IOException, InvalidLicenseException, InterruptedException {
		sessionId = onlineModel.contactServer(sessionId);
		this.heartbeat = onlineModel.getHeartbeat();
		OfflineModel offlineModel = new OfflineModel(params, offlineCachedProps);

		try {
			offlineModel.cacheLicense(onlineModel.getLicenseKey());
		} catch (BackingStoreException e) {
			log.log(Level.SEVERE, "Could not cache license key to disk", e);
		}

		try {
			offlineModel.checkRegistration(params.requireNetworkOnActivation);
		} catch (InvalidLicenseException ile) {
			// Releases the server session before rethrowing, so a rejected registration does not
			// leave a session open on the server.
			onlineModel.sendServerDisconnect(sessionId);
			throw ile;
		}
	}

	public String getLastResponse() {
		return onlineModel.getLastResponse();
	}

	/**
	 * Accepts a cached or activated license without the server and makes a random session ID, with
	 * a default heartbeat of 60000.
	 */
	private String checkOffline() throws InvalidLicenseException {
		OfflineModel offlineModel = new OfflineModel(params, offlineCachedProps);
		offlineModel.checkRegistration(params.requireNetworkOnActivation);
		String sessionId = UUID.randomUUID().toString();
		this.heartbeat = 60000;
		return sessionId;
	}

	/**
	 * Stops the keepalive thread, or sends the disconnect directly if no thread was running, then
	 * closes the online model. With 0 this runs on a new background thread and returns at once;
	 * otherwise the caller waits at most closeWaitTime.
	 */
	public void close(int closeWaitTime) {
		try (DebugTimer dt = new DebugTimer("Closing connection to license server", false)) {
			Runnable runnable = () -> {

				dt.markTime("Check keepalive thread");
				// When the thread was still running, it was interrupted and the runnable sends no
				// disconnect of its own.
				boolean isKeepAliveRunning = shutdownLicenseThread(closeWaitTime);
				if (!isKeepAliveRunning) {
					dt.markTime("sendServerDisconnect");
					sendServerDisconnect(sessionId);
				}
			};
			//Shut down the keep alive thread if it's started
			log.info("Closing LicensePluginModel with timeout " + closeWaitTime);
			if (closeWaitTime == 0) {
				new Thread(runnable, "Close license server connection").start();
			} else {
				try {
					dt.markTime("Wait for runnable thread");
					new TimeoutTask().doWithTimeout(runnable, closeWaitTime, "Close license server connection");
				} catch (InterruptedException ie) {
					// Restores the interrupt flag so the caller can still see the interruption
					// after the wait is abandoned.
					Thread.currentThread().interrupt();
					log.log(Level.INFO, "Thread was interrupted while waiting for license server disconnection");
				} catch (TimeoutException c) {
					log.log(Level.INFO, "Thread timed out while waiting for license server disconnection");
				}
			}
			// Runs even when the wait timed out, so the online model is closed while the runnable
			// may still be working.
			if (onlineModel != null) {
				onlineModel.close(null);
			}
		}
	}

	/**
	 * Skips null, meaning no session was ever opened, and the "demo" marker that checkLicense
	 * returns for demo registrations.
	 */
	private void sendServerDisconnect(String sessionId) {
		if (sessionId != null && !"demo".equals(sessionId)) {
			onlineModel.sendServerDisconnect(sessionId);
		}
	}

	/**
	 * Records the heartbeat result on the registration: null after a successful poll, the
	 * exception after a rejection.
	 */
	private void setHeartAttack(@Nullable InvalidLicenseException heartAttack) {
		if (heartAttack != null) {
			log.warning("Received invalid license exception: " + heartAttack);
		}
		params.registration.storeLicenseError(heartAttack);
	}

	public Registration getRegistration() {
		return params.registration;
	}

	/**
	 * Does nothing unless a license key was received from the server. Otherwise it wakes the
	 * keepalive thread's timed wait so the next poll happens at once.
	 */
	public void forceUpdate() throws IOException {
		log.info("forceUpdate() called");
		if (!StringUtils.isEmpty(onlineModel.getLicenseKey())) {
			/*
			 * Wake the keepalive thread so it contacts the server right away,
			 * then wait until it has a response
			 */
			heartbeatSharedLock.lock();
			try {
				licenseServerResponseCondition.signalAll();
				// Starting the thread while holding the lock is safe because the new thread blocks
				// on lock() until await below releases it.
				getLicenseThread(); /* Will start the keep alive thread if it hasn't been started yet. */
				// await releases the lock, letting the keepalive thread finish its poll, clear the
				// flag and signal back.
				while (_keepAliveThread.isWaitingForLicenseServer) {
					licenseServerResponseCondition.await();
				}
			} catch (InterruptedException ie) {
				log.log(Level.SEVERE, "Interrupted while waiting for license thread to start; this shouldn't happen", ie);
			} finally {
				heartbeatSharedLock.unlock();
			}
		}
	}

	private void getLicenseThread() {
		if (_keepAliveThread==null) {
			_keepAliveThread = new KeepAliveThread();
			_keepAliveThread.start();
		}
	}

	/**
	 * Returns true only if a live thread was interrupted, which tells close not to send a
	 * disconnect itself.
	 */
	private boolean shutdownLicenseThread(int closeWaitTime) {
		if (_keepAliveThread != null && _keepAliveThread.isAlive()) {
			log.info("Interrupting keepAlive thread: " + _keepAliveThread.getName());
			_keepAliveThread.interrupt();
			try {
				if (closeWaitTime < 0)
					closeWaitTime = 0;
				// Thread.join(0) waits with no limit, so a zero or negative closeWaitTime blocks
				// until the thread ends.
				_keepAliveThread.join(closeWaitTime);
			} catch (InterruptedException interruptedException) {
				//Not worrying about this
			}
			_keepAliveThread = null;
			return true;
		}
		return false;
	}

	/**
	 * Closes the current online session and starts a fresh OnlineModel. The keepalive thread reads
	 * onlineModel and sessionId on each pass, so it picks up the new model and the null session.
	 */
	public void registrationDidChange() {
		if (onlineModel != null) {
			onlineModel.close(sessionId);
		}
		log.info("Creating new OnlineModel because registration did change");
		onlineModel = new OnlineModel(params);
		sessionId = null;
	}

	public class KeepAliveThread extends Thread {
		/**
		 * True only while the thread's first contact is in progress; it is cleared in the finally
		 * block after every poll.
		 */
		boolean isWaitingForLicenseServer = false;

		private KeepAliveThread() {
			super("LicensePlugin KeepaliveThread " + productCode + "/" + sessionId);
			// Daemon, so a running heartbeat never keeps the JVM alive.
			this.setDaemon(true);
		}

		@Override
		public void interrupt() {
			log.info("KeepAliveThread " + getName() + " was interrupted by " + Thread.currentThread().getName());
			super.interrupt();
		}

		@Override
		public void run() {
			log.info("LicensePluginModel: Started heartbeat thread for product " + productCode + " / session " + sessionId);
			heartbeatSharedLock.lock();
			isWaitingForLicenseServer = true;
			try {
				// Each pass contacts the server, updates heartbeat and records the result. The
				// loop then sleeps on the condition until the interval ends or forceUpdate signals
				// it. It is left by break on a rejection or an unexpected error, or by an
				// InterruptedException from await.
				while (true) {
					try {
						log.fine("Sending keepalive request");
						onlineModel.contactServer(sessionId);
						heartbeat = onlineModel.getHeartbeat();
						setHeartAttack(null);
					} catch (InterruptedException ie) {
						log.log(Level.WARNING, "InterruptedException while running heartbeat", ie);
						// Restoring the flag makes the following await throw at once, which exits
						// through the outer catch and skips the disconnect.
						Thread.currentThread().interrupt();
					} catch (IOException e) {
						// Network errors keep the loop running and retry after the normal
						// interval.
						log.log(Level.CONFIG, "IOException while running heartbeat, will try again in " + heartbeat + "ms", e);
						//Network went down, try again in the regular heartbeat time
					} catch (InvalidLicenseException e) {
						setHeartAttack(e);
						log.warning("Canceling heartbeat thread");
						break;
					} catch (Exception e) {
						log.log(Level.SEVERE, "Unexpected exception while sending heartbeat: " + e + ", cancelling heartbeat thread", e);
						break;
					} finally {
						isWaitingForLicenseServer = false;
						// Enforces a floor, for example a server heartbeat of 5000 becomes 30000,
						// and runs even on failure so a zero interval never busy-loops.
						heartbeat = Math.max(heartbeat, 30000); /* never poll more often than every 30 seconds */
						licenseServerResponseCondition.signalAll();
					}
					licenseServerResponseCondition.await(heartbeat, TimeUnit.MILLISECONDS);
				}
				// Reached only after a break, so the server is told to end the session after a
				// rejection or an unexpected error.
				try {
					onlineModel.sendServerDisconnect(sessionId);
				} catch (Exception e) {
					log.log(Level.WARNING, "Failed to send license server disconnect message", e);
				} finally {
					licenseServerResponseCondition.signalAll(); /* wake any thread still waiting for a server response */
				}
			} catch (InterruptedException ie) {
				//Interrupted; the model is probably being closed
				log.log(Level.WARNING, "Heartbeat thread was interrupted; exiting");
			} finally {
				// Cleared again here in case the thread exits during its first contact, so
				// forceUpdate never waits on a thread that has finished.
				isWaitingForLicenseServer = false;
				heartbeatSharedLock.unlock();
				log.info("LicensePluginModel: Finished heartbeat thread for product " + productCode + " / session " + sessionId);
			}
		}
	}

	/**
	 * Add an offline order ID, which will never try to ping the servers for
	 * license details when this is checked.
	 *
	 * @param offlineOrderId The order Id to check
	 */
	public static void addOfflineOrderId(Integer offlineOrderId) {
		addOfflineOrderId(offlineOrderId, null);
	}

	/**
	* Add an offline order ID, which will never try to ping the servers for
	* license details when this is checked.
	*
	* @param offlineOrderId The order Id to check
	* @param replacementMaxReleaseDate This is the new maximum release date, which will be applied to every license obtained for this order ID.
	*/
   public static void addOfflineOrderId(Integer offlineOrderId, @Nullable Long replacementMaxReleaseDate) {
	   // A repeated ID overwrites its earlier entry, so the date from the last call wins.
	   offlineOrderIds.put(offlineOrderId, replacementMaxReleaseDate);
   }
}
