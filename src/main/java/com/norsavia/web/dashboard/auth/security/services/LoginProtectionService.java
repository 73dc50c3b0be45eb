/*
 * Rate-limits login attempts per client IP and per username, locks a username after repeated
 * failures, and rate-limits arbitrary request keys, using in-memory sliding windows of timestamps.
 * Lockout only starts through recordLoginFailure, which callers must report, and it is enforced by
 * the next allowLoginAttempt. Every public method is synchronized on the instance, which guards
 * the shared maps. The two checking entry points prune stale data at most once per minute.
 */
package com.norsavia.web.dashboard.auth.security.services;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LoginProtectionService {

	@Value("${griffin.auth.login.ratelimit.ip.max:30}")
	private int ipMaxRequests;

	@Value("${griffin.auth.login.ratelimit.user.max:10}")
	private int userMaxRequests;

	@Value("${griffin.auth.login.ratelimit.windowseconds:60}")
	private int rateLimitWindowSeconds;

	@Value("${griffin.auth.login.lockout.failures:5}")
	private int lockoutFailureThreshold;

	@Value("${griffin.auth.login.lockout.minutes:15}")
	private int lockoutMinutes;

	/**
	 * Size cap per map. When a pruning pass finds a map above it, that whole map is cleared at
	 * once.
	 */
	private static final int MAX_TRACKED_KEYS = 10_000;
	private static final long EVICTION_INTERVAL_MS = 60_000;

	private final Map<String, Deque<Long>> ipRequestTimes = new HashMap<>();
	private final Map<String, Deque<Long>> userRequestTimes = new HashMap<>();
	/**
	 * Failure count per username, reset by a success or when a lockout expires.
	 */
	private final Map<String, Integer> userFailureCounts = new HashMap<>();
	private final Map<String, Long> userLockoutUntil = new HashMap<>();
	private final Map<String, Deque<Long>> endpointRequestTimes = new HashMap<>();
	private long lastEvictionTime = System.currentTimeMillis();
	/**
	 * Largest windowSeconds ever passed to allowRequest. Request keys are pruned against it, so
	 * they keep their timestamps for at least their own window.
	 */
	private int longestRequestWindowSeconds = 0;

	/**
	 * Checks an active lockout, then the IP window, then the user window. A refused attempt is
	 * added to neither window, and an allowed one adds the same timestamp to both. With the
	 * defaults, the 31st attempt from one IP within 60 seconds is refused even across usernames.
	 * An expired lockout is cleared together with its failure count.
	 */
	public synchronized boolean allowLoginAttempt(String ip, String username) {
		long now = System.currentTimeMillis();
		evictStaleEntries(now);

		String safeIp = normalize(ip);
		String safeUser = normalize(username);

		Long lockedUntil = userLockoutUntil.get(safeUser);
		if (lockedUntil != null) {
			if (lockedUntil > now) {
				return false;
			}
			userLockoutUntil.remove(safeUser);
			userFailureCounts.remove(safeUser);
		}

		Deque<Long> ipBucket = ipRequestTimes.computeIfAbsent(safeIp, k -> new ArrayDeque<>());
		trimWindow(ipBucket, now, rateLimitWindowSeconds);
		Deque<Long> userBucket = userRequestTimes.computeIfAbsent(safeUser, k -> new ArrayDeque<>());
		trimWindow(userBucket, now, rateLimitWindowSeconds);

		if (ipRequestTimes.get(safeIp).size() >= ipMaxRequests) {
			return false;
		}

		if (userRequestTimes.get(safeUser).size() >= userMaxRequests) {
			return false;
		}

		ipRequestTimes.get(safeIp).addLast(now);
		userRequestTimes.get(safeUser).addLast(now);
		return true;
	}

	public synchronized void recordLoginSuccess(String username) {
		String safeUser = normalize(username);
		userFailureCounts.remove(safeUser);
		userLockoutUntil.remove(safeUser);
	}

	/**
	 * With the defaults, the fifth failure locks the user until 15 minutes from now. Each further
	 * failure pushes the end forward again, because the count only resets on success or expiry.
	 */
	public synchronized void recordLoginFailure(String username) {
		long now = System.currentTimeMillis();
		String safeUser = normalize(username);
		int failures = userFailureCounts.getOrDefault(safeUser, 0) + 1;
		userFailureCounts.put(safeUser, failures);

		if (failures >= lockoutFailureThreshold) {
			// 60L makes the product long, so large minute values don't overflow int.
			userLockoutUntil.put(safeUser, now + (lockoutMinutes * 60L * 1000L));
		}
	}

	/**
	 * Generic sliding-window limiter: with maxRequests 3 and windowSeconds 10, the fourth call for
	 * the same key within 10 seconds returns false, and refused calls are not counted. Keys are
	 * trimmed and lowercased, and they are kept apart from the login maps.
	 */
	public synchronized boolean allowRequest(String key, int maxRequests, int windowSeconds) {
		long now = System.currentTimeMillis();
		longestRequestWindowSeconds = Math.max(longestRequestWindowSeconds, windowSeconds);
		evictStaleEntries(now);
		String safeKey = normalize(key);
		Deque<Long> times = endpointRequestTimes.computeIfAbsent(safeKey, k -> new ArrayDeque<>());
		trimWindow(times, now, windowSeconds);

		if (times.size() >= maxRequests) {
			return false;
		}

		times.addLast(now);
		return true;
	}

	/**
	 * Entries are appended at the tail as calls happen, so the oldest are at the head and trimming
	 * from the front suffices.
	 */
	private void trimWindow(Deque<Long> times, long now, int windowSeconds) {
		long oldestAllowed = now - (windowSeconds * 1000L);
		while (!times.isEmpty() && times.peekFirst() < oldestAllowed) {
			times.removeFirst();
		}
	}

	private void evictStaleEntries(long now) {
		// Throttles pruning to one pass per EVICTION_INTERVAL_MS, so most calls skip straight
		// through.
		if (now - lastEvictionTime < EVICTION_INTERVAL_MS) {
			return;
		}
		lastEvictionTime = now;
		long windowCutoff = now - (rateLimitWindowSeconds * 1000L);

		evictEmptyDeques(ipRequestTimes, windowCutoff);
		evictEmptyDeques(userRequestTimes, windowCutoff);
		// Request keys keep their hits for the longest window any caller of allowRequest used.
		evictEmptyDeques(endpointRequestTimes, now - (longestRequestWindowSeconds * 1000L));

		// Expired lockouts are dropped with their failure counts, so a user who never tries again
		// doesn't keep entries forever.
		Iterator<Map.Entry<String, Long>> lockoutIt = userLockoutUntil.entrySet().iterator();
		while (lockoutIt.hasNext()) {
			Map.Entry<String, Long> entry = lockoutIt.next();
			if (entry.getValue() <= now) {
				lockoutIt.remove();
				userFailureCounts.remove(entry.getKey());
			}
		}

		// Clearing resets every window, count or lockout in that map, not only the stale ones.
		if (ipRequestTimes.size() > MAX_TRACKED_KEYS) {
			ipRequestTimes.clear();
		}
		if (userRequestTimes.size() > MAX_TRACKED_KEYS) {
			userRequestTimes.clear();
		}
		if (endpointRequestTimes.size() > MAX_TRACKED_KEYS) {
			endpointRequestTimes.clear();
		}
		if (userFailureCounts.size() > MAX_TRACKED_KEYS) {
			userFailureCounts.clear();
		}
		if (userLockoutUntil.size() > MAX_TRACKED_KEYS) {
			userLockoutUntil.clear();
		}
	}

	private void evictEmptyDeques(Map<String, Deque<Long>> map, long cutoff) {
		Iterator<Map.Entry<String, Deque<Long>>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Deque<Long> deque = it.next().getValue();
			while (!deque.isEmpty() && deque.peekFirst() < cutoff) {
				deque.removeFirst();
			}
			if (deque.isEmpty()) {
				it.remove();
			}
		}
	}

	/**
	 * Null becomes the empty string, so all null values share one bucket; case and surrounding
	 * spaces are ignored.
	 */
	private String normalize(String val) {
		return val == null ? "" : val.trim().toLowerCase();
	}
}
