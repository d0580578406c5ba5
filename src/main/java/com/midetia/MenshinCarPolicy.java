/*
 * Validates the inputs of a car-side reply flow and decides whether a reply may be submitted,
 * executed or dispatched. Each validator returns its input, sometimes trimmed, or throws
 * IllegalArgumentException with a message meant for the user. The gate methods combine session
 * expiry, connection, process and origin checks into one boolean. mergeOutcome ranks delivery
 * states so that later reports cannot move a reply backwards, and callbackIdentity binds an action
 * to its session and text with a SHA-256 digest. The class holds no state beyond constants.
 */
package com.midetia;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class MenshinCarPolicy {
  /**
   * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  public static final long RETENTION_MS = 24L * 60L * 60L * 1000L;
  /**
   * Two hours, 7,200,000 ms, the longest session that journey accepts.
   */
  public static final long JOURNEY_MS = 2L * 60L * 60L * 1000L;
  /**
   * The only statuses that outcome accepts; mergeOutcome checks every incoming value against this
   * set.
   */
  private static final Set<String> OUTCOMES = new HashSet<>(Arrays.asList(
      "submitting", "accepted", "sent", "delivered", "read", "played", "failed", "unknown"));

  private MenshinCarPolicy() {}

  public static String baseUrl(String value, boolean allowDebugLocalHttp) {
    // The catch also turns the inner IllegalArgumentException, a URISyntaxException or a null
    // value into the one user-facing message.
    try {
      URI parsed = new URI(value);
      String host = parsed.getHost();
      List<String> allowedLocalHosts = Arrays.asList("10.0.2.2", "127.0.0.1", "localhost");
      // A null host gives false here rather than throwing, and the next check then rejects it.
      boolean localHttp = allowDebugLocalHttp && allowedLocalHosts.contains(host);
      if (host == null || value.length() > 1000 || parsed.getRawUserInfo() != null ||
          parsed.getRawQuery() != null || parsed.getRawFragment() != null ||
          (!"https".equals(parsed.getScheme()) &&
           !(localHttp && "http".equals(parsed.getScheme())))) throw new IllegalArgumentException();
      String path = parsed.getRawPath();
      // Refusing every '%' also rejects encoded forms of "..", which the raw path would otherwise
      // hide.
      if (path != null && (path.contains("..") || path.contains("%"))) throw new IllegalArgumentException();
      // Only trailing slashes are removed, e.g. ".../v1//" becomes ".../v1", so callers can append
      // paths with a single slash.
      return value.replaceAll("/+$", "");
    } catch (Exception unused) {
      throw new IllegalArgumentException("Use the verified HTTPS mobile backend address.");
    }
  }

  public static String identifier(String value) {
    // One letter or digit followed by up to 511 allowed characters, so the length is 1 to 512.
    if (value == null || !value.matches("[A-Za-z0-9][A-Za-z0-9._:@+/=-]{0,511}"))
      throw new IllegalArgumentException("The car account reference is invalid.");
    return value;
  }

  public static String number(String value) {
    // A plus sign, a nonzero digit, then 6 to 14 more digits, giving 7 to 15 digits in all.
    if (value == null || !value.matches("\\+[1-9][0-9]{6,14}"))
      throw new IllegalArgumentException("The confirmed Business number is invalid.");
    return value;
  }

  public static String reply(String value) {
    // The 4096 limit applies before trimming. Tab, LF and CR are allowed, and other C0 controls
    // and DEL are refused; (?s) lets the match span newlines.
    if (value == null || value.trim().isEmpty() || value.length() > 4096 ||
        value.matches("(?s).*([\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]).*"))
      throw new IllegalArgumentException("The reply must contain between 1 and 4096 text characters.");
    return value.trim();
  }

  public static String attempt(String value) {
    try {
      // The round trip demands the canonical lowercase hyphenated form, so an uppercase UUID is
      // refused.
      if (!UUID.fromString(value).toString().equals(value)) throw new IllegalArgumentException();
      return value;
    } catch (Exception unused) {
      throw new IllegalArgumentException("The saved car reply reference is invalid.");
    }
  }

  public static void journey(long startedAt, long expiresAt) {
    // The end must be strictly after the start, and a span of exactly two hours still passes.
    if (expiresAt <= startedAt || expiresAt - startedAt > JOURNEY_MS)
      throw new IllegalArgumentException("Enable a fresh car session of at most two hours while parked.");
  }

  public static String approvedStatus(boolean connected) {
    // Only "queued" satisfies canExecute later.
    return connected ? "queued" : "failed";
  }

  public static boolean canExecute(String status, String attemptText, String text,
      String attemptSessionId, String sessionId, String attemptChannel,
      String channel, long now, long expiresAt, boolean connected,
      boolean sameProcess) {
    // The expiry is strict, so now == expiresAt already refuses.
    return "queued".equals(status) && attemptText != null && attemptText.equals(text) &&
        attemptSessionId != null && attemptSessionId.equals(sessionId) &&
        attemptChannel != null && attemptChannel.equals(channel) && now < expiresAt &&
        connected && sameProcess;
  }

  public static boolean canSubmit(String status) {
    // A reply with any recorded status cannot be submitted again.
    return status == null;
  }

  public static boolean matchingOrigin(String cached, String gateway) {
    // An empty cached origin never matches, even against an empty gateway.
    return cached != null && !cached.isEmpty() && cached.equals(gateway);
  }

  public static String submissionFailure(boolean maybeReachedGateway) {
    return maybeReachedGateway ? "unknown" : "failed";
  }

  /**
   * Ranks delivery progress; submitting, failed and unknown all rank 0.
   */
  private static int progress(String status) {
    switch (status) {
      case "accepted": return 1;
      case "sent": return 2;
      case "delivered": return 3;
      case "read": return 4;
      case "played": return 5;
      default: return 0;
    }
  }

  public static String mergeOutcome(String current, String incoming, boolean refreshAfterFailure) {
    // Throws for null or unlisted incoming values before any merging.
    outcome(incoming);
    if (current == null || current.isEmpty()) return incoming;
    // failed stays unless the incoming value is failed, delivered or later, or sent on a refresh
    // after the failure.
    if ("failed".equals(current))
      return !"failed".equals(incoming) && progress(incoming) < 3 &&
          (!refreshAfterFailure || !"sent".equals(incoming)) ? current : incoming;
    // A failure cannot undo delivered or later. For example, "sent" + "failed" gives "failed", but
    // "read" + "failed" stays "read".
    if ("failed".equals(incoming)) return progress(current) >= 3 ? current : incoming;
    // Lower-ranked reports are ignored, e.g. "delivered" + "sent" stays "delivered", and "unknown"
    // does not fall back to "submitting".
    return progress(incoming) < progress(current) ||
        ("unknown".equals(current) && "submitting".equals(incoming)) ? current : incoming;
  }

  public static boolean matchingMetadata(String type, String service, String id,
      String recordedService, String recordedId) {
    // The service must equal both the literal and the recorded value.
    return "menshin_sync".equals(type) && "menshin".equals(service) &&
        service.equals(recordedService) && id != null && id.equals(recordedId);
  }

  public static boolean active(long now, long expiresAt, long elapsed, long expiresElapsed,
      int boot, int currentBoot) {
    // A changed boot count ends the session even when both clocks are still within range.
    return now < expiresAt && elapsed < expiresElapsed && boot == currentBoot;
  }

  public static boolean canDispatch(long now, long expiresAt, long elapsed, long expiresElapsed,
      boolean connected, boolean sameProcess, boolean current, boolean sameOrigin) {
    return now < expiresAt && elapsed < expiresElapsed && connected && sameProcess && current &&
        sameOrigin;
  }

  public static String channel(String value) {
    if ("menshin".equals(value) || "business".equals(value)) return value;
    throw new IllegalArgumentException("Select the confirmed Menshin or Business channel.");
  }

  public static String outcome(String value) {
    if (OUTCOMES.contains(value)) return value;
    throw new IllegalArgumentException("The reply outcome is unavailable.");
  }

  public static String callbackIdentity(String sessionId, String conversationId, String action,
      String messageIds, String text) {
    // This check sits outside the try, so a bad action or a reply rejected on the next line
    // propagates as IllegalArgumentException.
    if (!"read".equals(action) && !"reply".equals(action)) throw new IllegalArgumentException();
    // Read actions ignore the text and hash an empty reply.
    String replyText = "reply".equals(action) ? reply(text) : "";
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // Each field is prefixed with its UTF-8 byte length and a colon, so "ab","c" ("2:ab1:c") and
      // "a","bc" ("1:a2:bc") hash differently. A null field throws inside the try and becomes
      // IllegalStateException.
      for (String value : Arrays.asList(sessionId, conversationId, action, messageIds, replyText)) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
        digest.update(bytes);
      }
      StringBuilder out = new StringBuilder();
      // Produces 64 lowercase hex characters.
      for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return out.toString();
    } catch (Exception unused) {
      throw new IllegalStateException("Unable to bind this car action.");
    }
  }
}
