/*
 * A logback appender that turns each logging event into a LogMessage and posts it with a JWT to a
 * logging service. Before a service URL is known, events collect in a static pending list. Once a
 * URL is set, the first event triggers a one-time batch send of that list. Later events are posted
 * one by one on a 10-thread scheduled executor. Failed posts go to a capped failedEvents list that
 * a periodic retry worker sends to "/log/batch". A shared timestamp opens a back-off window after
 * a 503, 504 or 404, during which events are queued instead of sent. Application, secret key and
 * both delays are read only in start.
 */
package com.dorlera.browserlock.commons.logging.appender;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.CoreConstants;

import com.dorlera.browserlock.commons.config.BrowserLockConfig;
import com.dorlera.browserlock.commons.crypto.AES;
import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.http.ResponseEntity;
import com.dorlera.browserlock.commons.http.authorization.JWTHelper;
import com.dorlera.browserlock.commons.http.request.LogMessage;
import com.dorlera.browserlock.commons.listener.ShutdownFileListener;
import com.dorlera.browserlock.commons.service.ProcessLogService;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class HttpAppender extends AppenderBase<ILoggingEvent> {

	/**
	 * Set once by stop; afterwards new events are dropped and further stop calls return at once.
	 */
	private final AtomicBoolean stopping = new AtomicBoolean(false);

	private static final Logger LOG = LoggerFactory.getLogger(HttpAppender.class);

	private String application;
	// Key used to sign the JWT tokens
	private String secretKey;
	private String loggingServiceUrl;
	private String sessionId;
	private String registrationId;
	private String deliveryMode;
	private String clientCode;
	/**
	 * Defaults are in milliseconds, while the setters below take seconds: setDelay(5) gives 5000.
	 */
	private int initialDelay = 10000; // in ms
	private int delay = 5000; // in ms
	private int queueLength = 100;
	private int delayIfServiceUnavailable = 5000; // in ms
	private int connectionTimeout = 30000;

	private HttpClientUtility httpClientUtility;
	private JWTHelper jwtHelper;
	private ScheduledThreadPoolExecutor logExecutorService;
	private ThrowableProxyConverter converter;
	/**
	 * Replaced in start with a synchronized list, because event workers and the retry worker touch
	 * it from different threads.
	 */
	private volatile List<LogMessage> failedEvents;
	/**
	 * Static, so shared by every instance; holds events logged before a service URL was known.
	 */
	private static final List<LogMessage> pendingEvents  = new ArrayList<>();
	private final AtomicBoolean loggingUrlFound = new AtomicBoolean(false);
	/**
	 * 0 means no back-off; workers skip or queue posts while now minus this value is below
	 * delayIfServiceUnavailable.
	 */
	private volatile long lastServiceUnavailableTime;

	/**
	 * The "full" option makes the converter print the whole stack trace.
	 */
	private final List<String> stackOptionList = Arrays.asList("full");

	public void setApplication(String application) {
		this.application = application;
	}

	public void setSecretKey(final String secretKey) {
		this.secretKey = secretKey;
	}

	public void setLoggingServiceUrl(String loggingServiceUrl) {
		final String sanitizedLoggingServiceUrl = BrowserLockConfig.sanitizeLoggingServiceUrl(loggingServiceUrl);
		// SECURITY: Warn if write-boundary validation rejected the URL (anomaly)
		if (!sanitizedLoggingServiceUrl.equals(loggingServiceUrl)) {
			LOG.warn("SECURITY: Invalid logging service URL rejected on write, using default: url={}", loggingServiceUrl);
		}
		// The stored URL is always the sanitized value, never the raw argument.
		this.loggingServiceUrl = sanitizedLoggingServiceUrl;
	}

	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public void setInitialDelay(final int initialDelay) {
		this.initialDelay = initialDelay * 1000;
	}

	public void setDelay(final int delay) {
		this.delay = delay * 1000;
	}

	public void setQueueLength(final int queueLength) {
		this.queueLength = queueLength;
	}

	public void setDelayIfServiceUnavailable(final int delayIfServiceUnavailable) {
		this.delayIfServiceUnavailable = delayIfServiceUnavailable * 1000;
	}
	
	/**
	 * Sets the connection timeout. Default is 30 seconds (30000ms).
	 * 
	 * @param connectionTimeout the connection timeout in seconds (converted to milliseconds internally)
	 */
	public void setConnectionTimeout(final int connectionTimeout) {
		this.connectionTimeout = connectionTimeout * 1000;
	}

	public void setDeliveryMode(String deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	/**
	 * Returns the live list itself, not a copy.
	 */
	public List<LogMessage> getFailedEvents() {
		return failedEvents;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	@Override
	public void start() {

		super.start();

		converter = new ThrowableProxyConverter();
		failedEvents = Collections.synchronizedList(new LinkedList<>());

		this.httpClientUtility = new HttpClientUtility();

		// If an "enclog" resource is on the classpath, its decrypted value replaces any configured
		// secret key; a failure aborts start with IllegalStateException.
		if(encryptedKeyExists()) {
			try{
				this.secretKey = AES.getInstance().decryptResource("enclog");
			} catch (IOException | GeneralSecurityException e) {
				throw new IllegalStateException("Failed to establish security requirement", e);
			}	
		}
		this.jwtHelper = new JWTHelper(application, secretKey);
		this.logExecutorService = new ScheduledThreadPoolExecutor(10);
		// With the defaults, the first retry runs after 10 seconds and then every 5 seconds.
		this.logExecutorService.scheduleAtFixedRate(new HttpLoggingRetryWorker(), initialDelay, delay, TimeUnit.MILLISECONDS);

	}

	private boolean encryptedKeyExists() {
		return Thread.currentThread().getContextClassLoader().getResource("enclog") != null;
	}

	@Override
	protected void append(ILoggingEvent event) {

		// Events arriving before start or after stop are dropped without being queued.
		if (!isStarted() || stopping.get()) {
			return;
		}
		if (this.loggingServiceUrl != null) {
			Thread pendingLogThread =  new Thread(()-> {
				// The flag is checked and set in one step, so only one thread sends the pending logs;
				// a new thread is still started for every event after they have been sent.
				if(this.loggingUrlFound.compareAndSet(false, true)) {
					sendPendingLogs();
				}
			});
			pendingLogThread.start();
			try {
				final LogMessage logMessage = createLogMessageDto(event);
				this.logExecutorService.submit(new HttpLoggingWorker(logMessage));
			} catch (Exception ex) {
				LOG.error("Can't submit logging job", ex);

			}
		}
		else {
			final LogMessage logMessage = createLogMessageDto(event);
			// Events without a URL wait in the shared pending list until the first event after a
			// URL is set.
			pendingEvents.add(logMessage);
		}
	}

	private LogMessage createLogMessageDto(final ILoggingEvent event) {
		final LogMessage logMessage = new LogMessage();
		logMessage.setSessionId(this.sessionId);
		logMessage.setApplication(this.application);
		logMessage.setRegistrationId(validateRegistrationId(this.registrationId));
		logMessage.setDeliveryMode(this.deliveryMode);
		logMessage.setClientCode(this.clientCode);
		// The level is mapped by name, so logback "WARN" becomes SLF4J Level.WARN.
		logMessage.setLogLevel(Level.valueOf(event.getLevel().levelStr));
		logMessage.setFormattedMessage(event.getFormattedMessage());

		final IThrowableProxy exceptionStack = event.getThrowableProxy();
		if (null != exceptionStack) {
			final StringBuilder stackTrace = new StringBuilder();
			converter.setOptionList(this.stackOptionList);
			// The option list is set and the converter restarted on each event that carries a
			// throwable.
			converter.start();
			stackTrace.append(converter.convert(event)).append(CoreConstants.LINE_SEPARATOR);

			final String errorStackTrace = stackTrace.toString();

			// Only the separator appended just above is cut, so the stored trace equals the
			// converter output.
			if(errorStackTrace.endsWith(CoreConstants.LINE_SEPARATOR)){
				logMessage.setStackTrace(errorStackTrace.substring(0, errorStackTrace.lastIndexOf(CoreConstants.LINE_SEPARATOR)));
			}
		}
		return logMessage;
	}

	@Override
	public void stop() {
		if (!stopping.compareAndSet(false, true)) {
			return;
		}
		super.stop();
		if (null != this.logExecutorService) {
			this.logExecutorService.shutdown();
			try {
				// Submitted workers get up to 30 seconds to finish before the remaining ones are
				// interrupted.
				if(!this.logExecutorService.awaitTermination(30000, TimeUnit.MILLISECONDS)){
					this.logExecutorService.shutdownNow();
				}
			} catch (InterruptedException ex) {
				this.logExecutorService.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Posts a single event to "/log", or queues it for retry.
	 */
	private class HttpLoggingWorker implements Runnable {

		private final LogMessage logMessage;

		public HttpLoggingWorker(LogMessage logMessage) {
			this.logMessage = logMessage;
		}

		@Override
		public void run() {
			final long currentTime = System.currentTimeMillis();
			// lastServiceUnavailableTime starts at 0, so the first post always goes out. If the
			// service was marked unavailable at t=1000 and this runs at t=4000, 3000 < 5000 and
			// the event is queued.
			if ((currentTime - lastServiceUnavailableTime) < delayIfServiceUnavailable) {
				validateAndAdd(logMessage);
			} else {
				// While the disconnect flag is set, the event is neither posted nor queued.
				if(!ShutdownFileListener.isIsInternetDisconnect()) {
					final String url = loggingServiceUrl + "/log";
					// join blocks this pool thread until the response arrives.
					final ResponseEntity<String> response = httpClientUtility.postForEntity(url, this.logMessage, String.class, jwtHelper.createJwtToken(url), null).join();
					if (response.getResponseCode() != 200) {
						validateAndAdd(logMessage);
						setUnavailableResponseCode(response);
					}
					// A 200 ends any back-off window, so queued events can be retried on the next
					// run.
					setAvailableResponse(response);
				}
			}
		}
	}

	private void setAvailableResponse(ResponseEntity<String> response) {
		if(response.getResponseCode() == 200) {
			lastServiceUnavailableTime = 0;
		}
	}

	private void setUnavailableResponseCode(ResponseEntity<String> response) {
		// Only these codes open the back-off window; a 500, for example, queues the event but the
		// next event is still posted.
		if((response.getResponseCode() == 503) || (response.getResponseCode() == 504) || (response.getResponseCode() == 404)) {
			lastServiceUnavailableTime = System.currentTimeMillis();
		}
	}

	private void validateAndAdd(LogMessage logMessage) {
		// The size is checked before adding, so with queueLength 100 the list can hold 101 events;
		// later ones are dropped.
		if (this.failedEvents.size() <= this.queueLength) {
			this.failedEvents.add(logMessage);
		}
	}

	public void sendPendingLogs() {
		// Each pending event gets the current registration id, which may be null if it was never
		// set.
		pendingEvents.forEach(s -> s.setRegistrationId(registrationId));
		callBatchLogAPI(pendingEvents);
	}

	/**
	 * Resends all failed events as one batch each time the scheduler fires.
	 */
	private class HttpLoggingRetryWorker implements Runnable {

		@Override
		public void run() {
			final long currentTime = System.currentTimeMillis();
			// No retry runs inside the back-off window.
			if ((currentTime - lastServiceUnavailableTime) < delayIfServiceUnavailable) {
				return;
			}
			if (!failedEvents.isEmpty()) {
				if(!ShutdownFileListener.isIsInternetDisconnect()) {
					final String url = loggingServiceUrl + "/log/batch";
					// Events queued while the batch is posted stay queued: only the sent ones are removed.
					final List<LogMessage> sentEvents = new ArrayList<>(failedEvents);
					final ResponseEntity<String> response = httpClientUtility.postForEntity(url, sentEvents, String.class, jwtHelper.createJwtToken(url), null).join();
					if (response.getResponseCode() == 200) {
						failedEvents.removeAll(sentEvents);
						lastServiceUnavailableTime = 0;
					} else {
						setUnavailableResponseCode(response);
					}
				}
			}		
		}
	}
	
	/**
	 * On a 200 the list is cleared and back-off ends; otherwise each event is offered to
	 * failedEvents under the same cap.
	 */
	private void callBatchLogAPI(List<LogMessage> pendingEvents) {
		if (!pendingEvents.isEmpty()) {
			if(!ShutdownFileListener.isIsInternetDisconnect()) {
				final String url = loggingServiceUrl + "/log/batch";
				final ResponseEntity<String> response = httpClientUtility.postForEntity(url, pendingEvents, String.class, jwtHelper.createJwtToken(url), null).join();
				if (response.getResponseCode() == 200) {
					pendingEvents.clear();
					lastServiceUnavailableTime = 0;
				} else {
					pendingEvents.forEach(this::validateAndAdd);
					setUnavailableResponseCode(response);
				}
			}
		}		
	}
	
	/**
	 * Returns a non-empty argument as is. Otherwise it falls back to ProcessLogService's id and
	 * stores it in this appender for later events; if that is empty too, it returns "". A null
	 * argument also ends as "" when no fallback exists.
	 */
	public String validateRegistrationId(String registrationId) {
		if(StringUtils.isNotEmpty(registrationId)) {
			return registrationId;
		}
		else if(StringUtils.isEmpty(registrationId) && StringUtils.isNotEmpty(ProcessLogService.getRegistrationId())) {
			registrationId = ProcessLogService.getRegistrationId();
			setRegistrationId(registrationId);
			return registrationId;
		}
		else {
			return registrationId = "";
		}
	}
}
