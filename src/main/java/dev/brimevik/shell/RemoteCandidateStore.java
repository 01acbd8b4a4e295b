/*
 * Downloads, verifies and caches a remote program candidate described by Intent extras, and falls
 * back to the embedded program when no such extras are given. parse turns the extras into a Source
 * whose plan also records the limits. resolve takes the process-wide CACHE_LOCK and runs load
 * under one 5 000 ms deadline, shared by the lock wait and every fetch. load first clears leftover
 * transactions and repairs interrupted publishes, then serves a cached candidate if it
 * re-verifies; otherwise it downloads into a staging directory, re-verifies it from disk and
 * renames it into place, fsyncing files and directories along the way. A last-good pointer names
 * the candidate kept through pruning, and Cancellation lets another thread stop a fetch in
 * progress.
 */
package dev.brimevik.shell;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new instance is created for each resolve call, under CACHE_LOCK, with that request's Source
 * and Cancellation. The static helpers are shared with parse and commitProvisional.
 */
final class RemoteCandidateStore {
  /**
   * Intent extra keys read by parse. The first four must be present together, while the
   * insecure-HTTP and provisional flags are optional booleans that default to false.
   */
  static final String EXTRA_MANIFEST_URL = "dev.brimevik.shell.remoteManifestUrl";
  static final String EXTRA_CANDIDATE_IDENTITY = "dev.brimevik.shell.remoteCandidateIdentity";
  static final String EXTRA_MANIFEST_HASH = "dev.brimevik.shell.remoteManifestContentHash";
  static final String EXTRA_MANIFEST_SIZE = "dev.brimevik.shell.remoteManifestSize";
  static final String EXTRA_ALLOW_INSECURE_HTTP = "dev.brimevik.shell.remoteAllowInsecureHttp";
  static final String EXTRA_PROVISIONAL = "dev.brimevik.shell.remoteProvisional";
  /**
   * Byte caps: 64 KiB (65 536) for a manifest and for the last-good pointer, 2 MiB (2 097 152) per
   * entry, and 8 MiB (8 388 608) for the manifest plus all entries, with at most 64 entries. These
   * four values and the timeout are copied into the source plan, so changing any of them changes
   * the plan identity.
   */
  private static final int MANIFEST_LIMIT = 64 * 1024;
  private static final int ENTRY_LIMIT = 2 * 1024 * 1024;
  private static final int TOTAL_LIMIT = 8 * 1024 * 1024;
  private static final int ENTRY_COUNT_LIMIT = 64;
  /**
   * One budget for a whole resolve call, covering the lock wait and every fetch; it is not a
   * per-request timeout.
   */
  private static final int TIMEOUT_MILLIS = 5_000;
  /**
   * Static, so it serializes every load and commitProvisional in this process across instances. It
   * guards the candidates, the transactions and the last-good pointer under root.
   */
  private static final ReentrantLock CACHE_LOCK = new ReentrantLock();

  /**
   * root holds last-good.json. candidates holds one directory per candidate identity plus any
   * .previous- repair leftovers. transactions holds the UUID-named staging directories.
   */
  private final File root;
  private final File candidates;
  private final File transactions;
  /**
   * Both come from the caller of resolve. cancellation is shared with the network thread and may
   * be cancelled from another thread at any time.
   */
  private final Source source;
  private final Cancellation cancellation;

  private RemoteCandidateStore(Context context, Source source,
      Cancellation cancellation) throws IOException {
    this.source = source;
    this.cancellation = cancellation;
    // The no-backup files dir keeps the cache out of Android backup. mkdirs creates and fsyncs any
    // missing levels, and fails if either directory is a symlink or exists as a non-directory.
    root = new File(context.getNoBackupFilesDir(), "ovxn/remote");
    candidates = new File(root, "candidates");
    transactions = new File(root, "transactions");
    mkdirs(candidates);
    mkdirs(transactions);
  }

  /**
   * Returns null only when none of the four required extras is present. Otherwise every field is
   * validated here, so a returned Source always has a canonical URL, 64-hex identities and a
   * manifest size in 1..65 536.
   */
  static Source parse(Intent intent) throws IOException, JSONException {
    boolean hasManifest = intent.hasExtra(EXTRA_MANIFEST_URL);
    boolean hasIdentity = intent.hasExtra(EXTRA_CANDIDATE_IDENTITY);
    boolean hasHash = intent.hasExtra(EXTRA_MANIFEST_HASH);
    boolean hasSize = intent.hasExtra(EXTRA_MANIFEST_SIZE);
    if (!hasManifest && !hasIdentity && !hasHash && !hasSize) return null;
    // Any partial set of the four extras is rejected rather than ignored.
    require(hasManifest && hasIdentity && hasHash && hasSize,
        "OVXN remote source extras are incomplete");
    boolean allowInsecureHttp = intent.getBooleanExtra(EXTRA_ALLOW_INSECURE_HTTP, false);
    URL manifestUrl = remoteUrl(intent.getStringExtra(EXTRA_MANIFEST_URL), allowInsecureHttp);
    String candidateIdentity = identity(intent.getStringExtra(EXTRA_CANDIDATE_IDENTITY),
        "remote candidate");
    String manifestHash = identity(intent.getStringExtra(EXTRA_MANIFEST_HASH),
        "remote manifest content");
    // getIntExtra returns the -1 default both for a missing key and for an extra stored with
    // another type, and -1 then fails the range check below.
    int manifestSize = intent.getIntExtra(EXTRA_MANIFEST_SIZE, -1);
    boolean provisional = intent.getBooleanExtra(EXTRA_PROVISIONAL, false);
    require(manifestSize > 0 && manifestSize <= MANIFEST_LIMIT,
        "OVXN remote manifest size is invalid");
    // The caps go into the plan so that the plan identity depends on the byte, count and time
    // limits in force.
    var limits = new JSONObject()
        .put("entries", ENTRY_COUNT_LIMIT)
        .put("entryBytes", ENTRY_LIMIT)
        .put("totalBytes", TOTAL_LIMIT)
        .put("fetchMillis", TIMEOUT_MILLIS);
    var plan = new JSONObject()
        .put("schemaVersion", "ovxn.android-remote-source-plan/1")
        .put("manifestUrl", manifestUrl.toExternalForm())
        .put("candidateIdentity", candidateIdentity)
        .put("manifestContentHash", manifestHash)
        .put("manifestSize", manifestSize);
    // The key is added only when true, so a non-provisional plan has no provisional key at all and
    // its identity is computed without one.
    if (provisional) plan.put("provisional", true);
    plan.put("limits", limits);
    // The identity is computed before the identity key is inserted and is then stored both in the
    // plan and in Source.identity. Receipts cite it as sourcePlanIdentity, and the last-good
    // pointer embeds the whole plan.
    String identity = CapabilityHost.canonicalIdentity(plan);
    plan.put("identity", identity);
    return new Source(manifestUrl, candidateIdentity, manifestHash, manifestSize, identity, plan,
        provisional);
  }

  /**
   * Polls tryLock in slices of at most 50 ms so that a cancellation is noticed between attempts,
   * then runs load with the same deadline. Example: if the lock frees after 1 200 ms, load and all
   * its fetches share the remaining 3 800 ms. The finally releases the lock only if it was
   * actually taken.
   */
  static OwnerSession.ProgramInput resolve(Context context, Source source,
      Cancellation cancellation) throws IOException, JSONException {
    // A null source means parse found no remote extras; the embedded program is returned without
    // taking the lock or touching the cache.
    if (source == null) return OwnerSession.ProgramInput.embedded(context);
    cancellation.check();
    var deadline = SystemClock.elapsedRealtime() + TIMEOUT_MILLIS;
    var locked = false;
    try {
      while (!locked) {
        var remaining = deadline - SystemClock.elapsedRealtime();
        require(remaining > 0,
            "OVXN remote candidate fetch deadline exceeded");
        // Math.min bounds each slice. With 30 ms left, the last attempt waits 30 ms, and the next
        // iteration then fails the remaining > 0 check.
        locked = CACHE_LOCK.tryLock(Math.min(remaining, 50), TimeUnit.MILLISECONDS);
        cancellation.check();
      }
      cancellation.check();
      // The constructor creates the cache directories while the lock is held.
      return new RemoteCandidateStore(context, source, cancellation).load(deadline);
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
      throw new IOException("OVXN remote cache wait was interrupted", error);
    } finally {
      if (locked) CACHE_LOCK.unlock();
    }
  }

  /**
   * Runs only under CACHE_LOCK. The order matters: previousLastGood is read before publish can
   * overwrite the pointer; transactions are cleared and interrupted publishes repaired before
   * destination is inspected; pruning comes last, so it never removes the candidate being
   * returned.
   */
  private OwnerSession.ProgramInput load(long deadline) throws IOException, JSONException {
    cancellation.check();
    require(SystemClock.elapsedRealtime() < deadline,
        "OVXN remote candidate fetch deadline exceeded");
    // child rejects an identity that is not a safe relative name and keeps the result under
    // candidates.
    var destination = child(candidates, source.candidateIdentity);
    // An unreadable or non-canonical pointer throws here, which aborts the load before any
    // download.
    var previousLastGood = lastGoodCandidateIdentity();
    cleanupTransactions();
    recoverPublish(destination);
    Throwable cacheFailure = null;
    // Cache-hit path: a directory already named after the candidate is fully re-hashed. Any verify
    // or publish failure is kept in cacheFailure, and the candidate is then downloaded again as a
    // repair.
    if (destination.isDirectory()) {
      // This check sits outside the try, so a symlink anywhere in the cached tree fails the load
      // at once instead of triggering a repair download.
      assertNoSymlinks(destination);
      try {
        var verified = verify(destination);
        cancellation.check();
        var receipt = publish(verified, "cache-hit");
        // Pruning after a cache hit keeps this candidate and the one that was last good before
        // this call.
        pruneCandidates(destination, previousLastGood);
        return input(verified, receipt);
      } catch (IOException | RuntimeException | JSONException error) {
        cacheFailure = error;
      }
    }
    // The manifest is fetched against the exact size and SHA-256 given in the Intent, so its bytes
    // are pinned before any entry it lists is trusted.
    var manifest = fetch(source.manifestUrl, source.manifestHash, source.manifestSize,
        MANIFEST_LIMIT, "manifest", deadline);
    cancellation.check();
    var manifestJson = parseCandidate(manifest);
    require(manifestJson.getString("identity").equals(source.candidateIdentity),
        "OVXN remote candidate identity mismatch");
    var entries = manifestJson.getJSONArray("entries");
    // Declared sizes are summed in a long before anything else is downloaded. Example: a 4
    // 096-byte manifest plus five 2 MiB entries totals 10 489 856 bytes, which exceeds 8 388 608
    // and fails here without fetching an entry.
    long total = manifest.length;
    for (var index = 0; index < entries.length(); index++)
      total += exactInt(entries.getJSONObject(index), "size");
    require(total <= TOTAL_LIMIT, "OVXN remote candidate exceeds its byte limit");
    // The random UUID name matches the pattern that cleanupTransactions accepts. mkdir fails
    // rather than reuse an existing directory, and the transactions directory is synced so the new
    // entry is durable.
    var stage = child(transactions, UUID.randomUUID().toString());
    require(stage.mkdir(), "OVXN remote transaction could not be created");
    syncDirectory(transactions);
    Throwable failure = null;
    File displaced = null;
    try {
      write(child(stage, "candidate.json"), manifest);
      var base = new URL(source.manifestUrl, "./");
      for (var index = 0; index < entries.length(); index++) {
        var entry = entries.getJSONObject(index);
        var path = entry.getString("path");
        var entryUrl = new URL(base, path);
        // parseCandidate has already rejected dot segments and leading slashes in the path. This
        // check also requires the resolved URL to keep the base's scheme, host and port and to
        // stay under the base path.
        require(sameOrigin(base, entryUrl)
                && entryUrl.getPath().startsWith(base.getPath()),
            "OVXN remote entry escapes its candidate root");
        // The on-disk layout mirrors the URL layout under stage. write creates parent directories
        // and refuses to overwrite an existing file.
        var output = child(stage, path);
        write(output, fetch(entryUrl, entry.getString("contentHash"),
            exactInt(entry, "size"), ENTRY_LIMIT, "entry " + path, deadline));
      }
      cancellation.check();
      // Re-reads and re-hashes every file from the stage directory instead of trusting the
      // in-memory downloads, and runs the full binding checks before anything is renamed into
      // candidates.
      var downloaded = verify(stage);
      // Fsyncs every directory in the stage tree; the files themselves were already fsynced by
      // write.
      syncTree(stage);
      // destination exists here only when the cache-hit path failed. It is renamed aside under a
      // .previous- name rather than deleted, so recoverPublish can restore it if the process dies
      // before the new candidate is renamed in.
      if (destination.exists()) {
        displaced = child(candidates, ".previous-" + source.candidateIdentity + "-"
            + UUID.randomUUID());
        require(destination.renameTo(displaced),
            "OVXN remote candidate could not enter repair transaction");
        syncDirectory(candidates);
      }
      // Only RuntimeException and Error are caught, because require reports a failed rename as
      // IllegalStateException. The rollback runs only when nothing occupies destination. A failed
      // rollback is attached as suppressed instead of hiding the publish error.
      try {
        require(stage.renameTo(destination), "OVXN remote candidate publish failed");
        syncDirectory(candidates);
      } catch (RuntimeException | Error publishError) {
        // Put the displaced candidate back when the new one could not be published.
        if (displaced != null && displaced.exists() && !destination.exists()) {
          if (!displaced.renameTo(destination))
            publishError.addSuppressed(
                new IOException("OVXN remote candidate rollback failed"));
          else syncDirectory(candidates);
        }
        throw publishError;
      }
      // After the rename succeeds, stage no longer exists, so the cleanup below is skipped. The
      // displaced directory is removed by pruneCandidates, or by the next recoverPublish if
      // pruning is not reached.
      var receipt = publish(downloaded, "downloaded");
      pruneCandidates(destination, previousLastGood);
      return input(downloaded, receipt);
    } catch (IOException | RuntimeException | JSONException | Error error) {
      failure = error;
    }
    // The cache-hit failure shows why a download took place. The identity guard avoids suppressing
    // a throwable into itself, which Throwable.addSuppressed rejects.
    if (cacheFailure != null && cacheFailure != failure) failure.addSuppressed(cacheFailure);
    // stage still exists for any failure before the publish rename. A cleanup error is attached
    // without replacing the primary failure.
    if (stage.exists()) try {
      deleteTree(stage);
    } catch (IOException cleanupError) {
      failure.addSuppressed(cleanupError);
    }
    throw sneakyThrow(failure);
  }

  /**
   * Both byte arrays come from the verified in-memory map rather than a fresh disk read, so they
   * are exactly the bytes that were hashed. The owner program path follows the candidate schema
   * version.
   */
  private OwnerSession.ProgramInput input(Verified verified, JSONObject receipt)
      throws JSONException {
    cancellation.check();
    return new OwnerSession.ProgramInput("remote",
        required(verified.entries, "owner/program-artifact.json"),
        required(verified.entries, ownerProgramPath(verified.candidate)), receipt);
  }

  /**
   * Builds a receipt that records whether the candidate was a cache hit or downloaded, with its
   * entry count and total bytes including the manifest. The identity is computed before it is
   * added. Non-provisional sources also become the last-good pointer here; provisional ones wait
   * for commitProvisional.
   */
  private JSONObject publish(Verified verified, String disposition)
      throws IOException, JSONException {
    cancellation.check();
    var receipt = new JSONObject()
        .put("schemaVersion", "ovxn.android-remote-cache-receipt/1")
        .put("sourcePlanIdentity", source.identity)
        .put("candidateIdentity", source.candidateIdentity)
        .put("disposition", disposition)
        .put("entries", verified.candidate.getJSONArray("entries").length())
        .put("totalBytes", verified.totalBytes);
    receipt.put("identity", CapabilityHost.canonicalIdentity(receipt));
    if (!source.provisional) writeLastGood(root, source);
    return receipt;
  }

  /**
   * Writes the last-good pointer for a provisional Source whose candidate directory is still
   * present. It re-checks the tree for symlinks but does not re-hash the content.
   */
  static void commitProvisional(Context context, Source source)
      throws IOException, JSONException {
    require(context != null && source != null && source.provisional,
        "OVXN provisional candidate commit is invalid");
    // Recomputes the constructor's paths without creating any directory. A missing root therefore
    // leaves the candidate absent, and the isDirectory check below fails.
    var root = new File(context.getNoBackupFilesDir(), "ovxn/remote");
    var candidate = child(new File(root, "candidates"), source.candidateIdentity);
    // Under CACHE_LOCK, so that no load prunes the candidate or writes the pointer meanwhile.
    CACHE_LOCK.lock();
    try {
      require(candidate.isDirectory(), "OVXN provisional candidate is unavailable");
      assertNoSymlinks(candidate);
      writeLastGood(root, source);
    } finally {
      CACHE_LOCK.unlock();
    }
  }

  /**
   * AtomicFile replaces last-good.json as a unit, so readers see either the old pointer or the new
   * one. output is set to null after finishWrite, so the finally calls failWrite only for a write
   * that never finished. A failing directory sync after the commit leaves the new pointer in
   * place.
   */
  private static void writeLastGood(File root, Source source)
      throws IOException, JSONException {
    var pointerJson = new JSONObject()
        .put("schemaVersion", "ovxn.android-remote-last-good/1")
        .put("candidateIdentity", source.candidateIdentity)
        .put("sourcePlan", source.plan);
    pointerJson.put("identity", CapabilityHost.canonicalIdentity(pointerJson));
    var pointerFile = new AtomicFile(child(root, "last-good.json"));
    FileOutputStream output = null;
    var committed = false;
    try {
      output = pointerFile.startWrite();
      // Written in CapabilityHost.canonical form with a trailing newline;
      // lastGoodCandidateIdentity parses it back.
      output.write((CapabilityHost.canonical(pointerJson, false) + "\n")
          .getBytes(StandardCharsets.UTF_8));
      pointerFile.finishWrite(output);
      output = null;
      committed = true;
      syncDirectory(root);
    } finally {
      if (!committed && output != null) pointerFile.failWrite(output);
    }
  }

  /**
   * Returns null when no pointer file exists. Otherwise the pointer must have exactly its four
   * keys, the expected schema, and a stored identity equal to its recomputed one, or the whole
   * load fails. Only the candidate identity is returned; the stored sourcePlan is not compared
   * with the current Source.
   */
  private String lastGoodCandidateIdentity() throws IOException, JSONException {
    var pointerFile = child(root, "last-good.json");
    if (!pointerFile.isFile()) return null;
    var pointer = new JSONObject(new String(
        read(pointerFile, MANIFEST_LIMIT), StandardCharsets.UTF_8));
    exact(pointer, "schemaVersion", "candidateIdentity", "sourcePlan", "identity");
    require(
        pointer.getString("schemaVersion").equals("ovxn.android-remote-last-good/1")
            && CapabilityHost.canonicalIdentity(pointer).equals(pointer.getString("identity")),
        "OVXN last-good pointer is invalid");
    return identity(pointer.getString("candidateIdentity"), "last-good candidate");
  }

  /**
   * Checks a candidate directory against the Source. The manifest length and hash must equal the
   * Intent's values, each declared entry must match its size and hash, the running total must stay
   * within 8 MiB, and the directory must hold exactly candidate.json plus the declared paths. Used
   * both for cache hits and for a freshly downloaded stage.
   */
  private Verified verify(File directory) throws IOException, JSONException {
    var manifestBytes = read(child(directory, "candidate.json"), MANIFEST_LIMIT);
    require(manifestBytes.length == source.manifestSize
            && sha256(manifestBytes).equals(source.manifestHash),
        "OVXN remote cached manifest integrity mismatch");
    var manifest = parseCandidate(manifestBytes);
    require(manifest.getString("identity").equals(source.candidateIdentity),
        "OVXN remote cached candidate identity mismatch");
    var declared = manifest.getJSONArray("entries");
    var expected = new HashSet<String>();
    expected.add("candidate.json");
    var parsed = new HashMap<String, byte[]>();
    var total = manifestBytes.length;
    for (var index = 0; index < declared.length(); index++) {
      var entry = declared.getJSONObject(index);
      var path = entry.getString("path");
      expected.add(path);
      // Reads at most 2 MiB. read(File) rejects a missing file or a symlink at the entry path
      // itself.
      var bytes = read(child(directory, path), ENTRY_LIMIT);
      require(bytes.length == exactInt(entry, "size")
              && sha256(bytes).equals(entry.getString("contentHash")),
          "OVXN remote cached entry integrity mismatch: " + path);
      total += bytes.length;
      require(total <= TOTAL_LIMIT,
          "OVXN remote candidate exceeds its byte limit");
      parsed.put(path, bytes);
    }
    // Comparing the full file set catches stray extra files as well as missing ones, and collect
    // fails on any symlink or special file it meets.
    require(files(directory).equals(expected),
        "OVXN remote cached entry set mismatch");
    // The binding checks run only after every entry's hash has matched, so they work on verified
    // bytes.
    validateBindings(manifest, parsed);
    return new Verified(manifest, Collections.unmodifiableMap(parsed), total);
  }

  /**
   * Validates the shape and canonical ordering of a candidate manifest without touching disk.
   * Exactly twelve keys are allowed, schema versions /1 and /2 are accepted, and the stored
   * identity must be 64 lowercase hex digits equal to CapabilityHost.canonicalIdentity of the
   * manifest.
   */
  private static JSONObject parseCandidate(byte[] bytes) throws JSONException {
    var manifest = new JSONObject(OwnerSession.decode(bytes));
    exact(manifest, "schemaVersion", "appId", "profile", "sourceIdentity",
        "artifactIdentity", "artifactReceiptIdentity",
        "ownerProgramArtifactIdentity", "admissionIdentity", "pageRevisionIdentity",
        "hostModuleCatalogIdentity", "entries", "identity");
    var schemaVersion = manifest.getString("schemaVersion");
    require(
        (schemaVersion.equals("ovxn.android-remote-candidate/1")
            || schemaVersion.equals("ovxn.android-remote-candidate/2"))
            && manifest.getString("profile").equals("remote")
            && identity(manifest.getString("identity"), "remote candidate")
                .equals(CapabilityHost.canonicalIdentity(manifest)),
        "OVXN remote candidate is not canonical");
    bounded(manifest.getString("appId"), 256, "remote app id");
    for (var key : new String[] {"sourceIdentity", "artifactIdentity",
        "artifactReceiptIdentity", "ownerProgramArtifactIdentity",
        "admissionIdentity", "pageRevisionIdentity", "hostModuleCatalogIdentity"})
      identity(manifest.getString(key), "remote candidate " + key);
    var entries = manifest.getJSONArray("entries");
    // Five is the number of core roles that must each appear once, which leaves up to 59 further
    // slots for vector scenes.
    require(entries.length() >= 5 && entries.length() <= ENTRY_COUNT_LIMIT,
        "OVXN remote candidate entry count is invalid");
    var paths = new HashSet<String>();
    var roles = new HashSet<String>();
    String previous = null;
    for (var index = 0; index < entries.length(); index++) {
      var entry = entries.getJSONObject(index);
      exact(entry, "role", "path", "contentHash", "size");
      var role = entry.getString("role");
      // role() maps each permitted path to its role and throws for any other path, so
      // candidate.json or an unknown file can never be declared as an entry.
      var path = safePath(entry.getString("path"));
      require(role.equals(role(path)) && paths.add(path),
          "OVXN remote candidate entry is unsupported");
      // Vector scenes may repeat their role under different paths. Every other role may appear
      // once; since owner-program covers both program.js and program.xsb, only one of those two
      // files can be listed.
      if (!role.equals("vector-scene"))
        require(roles.add(role), "OVXN remote candidate core entry is duplicated");
      // Each key is the role, a NUL, then the path, and keys must strictly increase, which forbids
      // duplicates and fixes a single order. Example: artifact-bundle, artifact-manifest,
      // owner-metadata, owner-program, style-artifact, then vector-scene entries sorted by path.
      // Swapping the first two fails.
      var key = role + "\0" + path;
      require(previous == null || previous.compareTo(key) < 0,
          "OVXN remote candidate entries are not canonical");
      previous = key;
      identity(entry.getString("contentHash"), "remote entry content");
      var size = exactInt(entry, "size");
      require(size > 0 && size <= ENTRY_LIMIT, "OVXN remote entry size is invalid");
    }
    // With at most one entry per core role, a count of five means that all of artifact-bundle,
    // artifact-manifest, style-artifact, owner-metadata and owner-program are present.
    require(roles.size() == 5,
        "OVXN remote candidate core entries are incomplete");
    // Schema /1 requires owner/program.js and /2 requires owner/program.xsb, so a /2 manifest that
    // lists program.js is rejected here.
    require(paths.contains(ownerProgramPath(manifest)),
        "OVXN remote candidate owner execution does not match its schema");
    return manifest;
  }

  /**
   * Cross-checks the verified entry bytes against each other. The artifact manifest must name the
   * same app, source and artifact identity as the candidate and hash to its own identity. Its
   * bundle and style records must match those bytes, vector records must match the asset files
   * one-to-one, and the owner metadata must agree with all of them.
   */
  private static void validateBindings(JSONObject manifest, Map<String, byte[]> entries)
      throws JSONException {
    var artifactManifest = required(entries, "artifact/manifest.json");
    var bundle = required(entries, "artifact/bundle.js");
    var styles = required(entries, "artifact/styles.json");
    var ownerMetadata = required(entries, "owner/program-artifact.json");
    var ownerProgram = required(entries, ownerProgramPath(manifest));
    var artifact = new JSONObject(OwnerSession.decode(artifactManifest));
    exact(artifact, "schemaVersion", "appId", "profile", "sourceIdentity",
        "planIdentity", "runtime", "renderer", "capabilityAdmission",
        "generatedTypesIdentity", "dependencies", "external", "moduleRequirements",
        "bundle", "vectorAssets", "style", "authoring", "identity");
    require(
        artifact.getString("schemaVersion").equals("ovxn.bundle-artifact-manifest/4")
            && artifact.getString("profile").equals("remote")
            && artifact.getString("appId").equals(manifest.getString("appId"))
            && artifact.getString("sourceIdentity")
                .equals(manifest.getString("sourceIdentity"))
            && artifact.getString("identity").equals(manifest.getString("artifactIdentity"))
            && identity(artifact.getString("identity"), "remote artifact")
                .equals(CapabilityHost.canonicalIdentity(artifact)),
        "OVXN remote artifact manifest binding mismatch");
    var artifactBundle = artifact.getJSONObject("bundle");
    exact(artifactBundle, "path", "contentHash", "size");
    require(
        artifactBundle.getString("contentHash").equals(sha256(bundle))
            && exactInt(artifactBundle, "size") == bundle.length,
        "OVXN remote artifact bundle binding mismatch");
    var style = artifact.getJSONObject("style");
    exact(style, "path", "contentHash", "size", "identity", "dictionaryIdentity");
    // The style path must be this fixed value, whereas the bundle record's path only has to be
    // present.
    require(
        style.getString("path").equals(".ovxn/artifacts/remote/styles.json")
            && style.getString("contentHash").equals(sha256(styles))
            && exactInt(style, "size") == styles.length,
        "OVXN remote style artifact binding mismatch");
    identity(style.getString("identity"), "remote style artifact");
    identity(style.getString("dictionaryIdentity"), "remote style dictionary");
    // Each vector record maps to artifact/assets/<componentIdentity>.json. A repeated component
    // fails vectorPaths.add, and a declared component without a matching entry fails required.
    var vectors = artifact.getJSONArray("vectorAssets");
    var vectorPaths = new HashSet<String>();
    for (var index = 0; index < vectors.length(); index++) {
      var vector = vectors.getJSONObject(index);
      exact(vector, "componentIdentity", "sceneIdentity", "scenePath",
          "sceneContentHash");
      var component = identity(vector.getString("componentIdentity"), "vector component");
      identity(vector.getString("sceneIdentity"), "vector scene");
      identity(vector.getString("sceneContentHash"), "vector content");
      var path = "artifact/assets/" + component + ".json";
      require(vectorPaths.add(path)
              && sha256(required(entries, path))
                  .equals(vector.getString("sceneContentHash")),
          "OVXN remote vector binding mismatch");
    }
    // The reverse direction: an asset entry that no vector record names is rejected, so the two
    // sets are equal.
    for (var entry : entries.keySet())
      if (entry.startsWith("artifact/assets/"))
        require(vectorPaths.contains(entry),
            "OVXN remote vector entry is unadmitted");
    var owner = new JSONObject(OwnerSession.decode(ownerMetadata));
    // The returned view supplies appId, admissionIdentity, pageRevisionIdentity and admissionPlan,
    // which are compared below and in validateOwnerManifestBinding.
    var ownerView = CapabilityHost.verifyOwnerMetadata(owner);
    validateOwnerManifestBinding(artifact, owner, ownerView, bundle, styles, entries);
    var execution = owner.getJSONObject("execution");
    var inputBundle = owner.getJSONObject("inputBundle");
    // Schema /1 expects format source with profile utf8-source. Schema /2 expects format
    // xs-bytecode with profile metered-32bit-cesu8.
    var expectedFormat = manifest.getString("schemaVersion").equals(
        "ovxn.android-remote-candidate/1") ? "source" : "xs-bytecode";
    require(
        owner.getString("profile").equals("remote")
            && ownerView.appId.equals(manifest.getString("appId"))
            && owner.getString("artifactIdentity")
                .equals(artifact.getString("identity"))
            && owner.getString("artifactReceiptIdentity")
                .equals(manifest.getString("artifactReceiptIdentity"))
            && owner.getString("identity")
                .equals(manifest.getString("ownerProgramArtifactIdentity"))
            && ownerView.admissionIdentity
                .equals(manifest.getString("admissionIdentity"))
            && ownerView.pageRevisionIdentity
                .equals(manifest.getString("pageRevisionIdentity"))
            && owner.getString("hostModuleCatalogIdentity")
                .equals(manifest.getString("hostModuleCatalogIdentity"))
            && exactInt(execution, "size") == ownerProgram.length
            && execution.getString("contentHash").equals(sha256(ownerProgram))
            && execution.getString("format").equals(expectedFormat)
            && execution.getString("profile")
                .equals(execution.getString("format").equals("source")
                    ? "utf8-source" : "metered-32bit-cesu8")
            && exactInt(inputBundle, "size") == bundle.length
            && inputBundle.getString("contentHash").equals(sha256(bundle)),
        "OVXN remote owner program binding mismatch");
  }

  /**
   * Rebuilds, from the artifact manifest and the verified bytes, the values the owner admission
   * plan must contain, then compares each pair as CapabilityHost.canonical strings. Every failed
   * comparison reports the same message.
   */
  private static void validateOwnerManifestBinding(JSONObject artifact, JSONObject owner,
      CapabilityHost.OwnerMetadata ownerView, byte[] bundle, byte[] styles,
      Map<String, byte[]> entries) throws JSONException {
    var capabilityAdmission = artifact.getJSONObject("capabilityAdmission");
    exact(capabilityAdmission, "identity", "capabilities");
    // Recreates the admission plan from the artifact's capability list. Its canonical identity
    // must equal the identity the artifact declares, which ties the list to that identity.
    var declaredAdmission = new JSONObject()
        .put("schemaVersion", "ovxn.capability-admission-plan/1")
        .put("appId", artifact.getString("appId"))
        .put("capabilities", capabilityAdmission.getJSONArray("capabilities"));
    var artifactRuntime = artifact.getJSONObject("runtime");
    exact(artifactRuntime, "profile", "abi");
    var ownerPlan = ownerView.admissionPlan;
    var ownerRoute = ownerPlan.getJSONObject("capabilityRoutes");
    // expectedBundle and expectedStyle use hashes computed here from the bytes, not the ones
    // written in the artifact, although validateBindings has already required those to agree.
    var expectedBundle = new JSONObject()
        .put("contentHash", sha256(bundle))
        .put("size", bundle.length);
    var artifactStyle = artifact.getJSONObject("style");
    var expectedStyle = new JSONObject()
        .put("identity", artifactStyle.getString("identity"))
        .put("dictionaryIdentity", artifactStyle.getString("dictionaryIdentity"))
        .put("contentHash", sha256(styles))
        .put("size", styles.length);
    // Three shapes are built from the same vector records. The artifact-level list has identities,
    // hash and size; the page-revision list has hash and size only; the owner list has the scene
    // path, a ./assets/<component>.json bundle path and the scene hash. All three follow the order
    // of vectorAssets.
    var artifactVectors = artifact.getJSONArray("vectorAssets");
    var expectedArtifactVectors = new JSONArray();
    var expectedPageVectors = new JSONArray();
    var expectedOwnerVectors = new JSONArray();
    for (var index = 0; index < artifactVectors.length(); index++) {
      var vector = artifactVectors.getJSONObject(index);
      var component = vector.getString("componentIdentity");
      var componentBytes = required(entries, "artifact/assets/" + component + ".json");
      expectedArtifactVectors.put(new JSONObject()
          .put("componentIdentity", component)
          .put("sceneIdentity", vector.getString("sceneIdentity"))
          .put("contentHash", sha256(componentBytes))
          .put("size", componentBytes.length));
      expectedPageVectors.put(new JSONObject()
          .put("contentHash", sha256(componentBytes))
          .put("size", componentBytes.length));
      expectedOwnerVectors.put(new JSONObject()
          .put("componentIdentity", component)
          .put("sceneIdentity", vector.getString("sceneIdentity"))
          .put("artifactPath", vector.getString("scenePath"))
          .put("bundlePath", "./assets/" + component + ".json")
          .put("sceneContentHash", vector.getString("sceneContentHash")));
    }
    // Capability names must match the owner's routes one for one and in the same order, and each
    // declared capability object may hold only its name. An extra, missing or reordered route
    // fails.
    var declaredNames = capabilityAdmission.getJSONArray("capabilities");
    var routes = ownerRoute.getJSONArray("routes");
    require(declaredNames.length() == routes.length(),
        "OVXN remote owner admission exceeds its artifact");
    for (var index = 0; index < declaredNames.length(); index++) {
      var declared = declaredNames.getJSONObject(index);
      require(declared.length() == 1
          && declared.getString("name").equals(routes.getJSONObject(index).getString("name")),
          "OVXN remote owner admission exceeds its artifact");
    }
    var ownerRevision = ownerPlan.getJSONObject("pageRevision");
    var inputBundle = owner.getJSONObject("inputBundle");
    require(capabilityAdmission.getString("identity")
            .equals(CapabilityHost.canonicalIdentity(declaredAdmission))
            && owner.getString("profile").equals("remote")
            && owner.getString("appId").equals(artifact.getString("appId"))
            && owner.getString("sourceIdentity")
                .equals(artifact.getString("sourceIdentity"))
            && owner.getString("artifactIdentity")
                .equals(artifact.getString("identity"))
            && owner.getString("runtimeABIIdentity")
                .equals(artifactRuntime.getJSONObject("abi")
                    .getString("identity"))
            && inputBundle.getString("contentHash").equals(sha256(bundle))
            && exactInt(inputBundle, "size") == bundle.length
            && ownerPlan.getString("runtimeProfile")
                .equals(artifactRuntime.getString("profile"))
            && ownerPlan.getString("artifactPlanIdentity")
                .equals(artifact.getString("planIdentity"))
            && ownerPlan.getString("generatedTypesIdentity")
                .equals(artifact.getString("generatedTypesIdentity"))
            && CapabilityHost.canonical(ownerPlan.get("runtimeABI"), false)
                .equals(CapabilityHost.canonical(artifactRuntime.get("abi"), false))
            && CapabilityHost.canonical(ownerPlan.get("renderer"), false)
                .equals(CapabilityHost.canonical(artifact.get("renderer"), false))
            && CapabilityHost.canonical(ownerPlan.get("modules"), false)
                .equals(CapabilityHost.canonical(artifact.get("moduleRequirements"), false))
            && CapabilityHost.canonical(ownerPlan.get("bundle"), false)
                .equals(CapabilityHost.canonical(expectedBundle, false))
            && CapabilityHost.canonical(ownerPlan.get("vectorAssets"), false)
                .equals(CapabilityHost.canonical(expectedArtifactVectors, false))
            && CapabilityHost.canonical(ownerPlan.get("style"), false)
                .equals(CapabilityHost.canonical(expectedStyle, false))
            && CapabilityHost.canonical(ownerRevision.get("bundle"), false)
                .equals(CapabilityHost.canonical(expectedBundle, false))
            && CapabilityHost.canonical(ownerRevision.get("vectorAssets"), false)
                .equals(CapabilityHost.canonical(expectedPageVectors, false))
            && CapabilityHost.canonical(ownerRevision.get("style"), false)
                .equals(CapabilityHost.canonical(expectedStyle, false))
            && ownerRoute.getString("capabilityAdmissionIdentity")
                .equals(capabilityAdmission.getString("identity"))
            && CapabilityHost.canonical(owner.get("renderer"), false)
                .equals(CapabilityHost.canonical(artifact.get("renderer"), false))
            && CapabilityHost.canonical(owner.get("modules"), false)
                .equals(CapabilityHost.canonical(artifact.get("moduleRequirements"), false))
            && CapabilityHost.canonical(owner.get("vectorAssets"), false)
                .equals(CapabilityHost.canonical(expectedOwnerVectors, false)),
        "OVXN remote owner admission exceeds its artifact");
  }

  /**
   * Runs fetchBlocking on a fresh daemon thread, so the caller can stop waiting at the deadline
   * even if the socket blocks. The FutureTask is registered with Cancellation, which allows only
   * one at a time, so that cancel() from another thread reaches it. The finally cancels it again,
   * interrupting the worker if it is still running, and unregisters it.
   */
  private byte[] fetch(URL url, String expectedHash, int expectedSize, int limit, String label,
      long deadline) throws IOException {
    var remaining = deadline - SystemClock.elapsedRealtime();
    require(remaining > 0,
        "OVXN remote candidate fetch deadline exceeded");
    FutureTask<byte[]> request = new FutureTask<>(() ->
        fetchBlocking(url, expectedHash, expectedSize, limit, label, deadline));
    cancellation.attach(request);
    var thread = new Thread(request, "ovxn-remote-network");
    thread.setDaemon(true);
    thread.start();
    try {
      return request.get(remaining, TimeUnit.MILLISECONDS);
    } catch (TimeoutException error) {
      cancellation.cancel();
      throw new IOException("OVXN remote candidate fetch deadline exceeded", error);
    } catch (CancellationException error) {
      throw new IllegalStateException(
          "OVXN remote candidate fetch was cancelled", error);
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
      cancellation.cancel();
      throw new IOException("OVXN remote candidate fetch was interrupted", error);
    } catch (ExecutionException error) {
      var cause = error.getCause();
      if (cause instanceof IOException io) throw io;
      if (cause instanceof RuntimeException failure) throw failure;
      if (cause instanceof Error failure) throw failure;
      throw new IOException("OVXN remote candidate fetch failed", cause);
    } finally {
      request.cancel(true);
      cancellation.detach(request);
    }
  }

  /**
   * Performs one request with redirects, caching and content coding turned off, so the hashed
   * bytes are exactly the body sent for this URL. Both timeouts get the time left, at most 5 000
   * ms, so the int cast cannot overflow. The connection is registered with Cancellation so that
   * cancel() can disconnect it while a read blocks.
   */
  private byte[] fetchBlocking(URL url, String expectedHash, int expectedSize, int limit,
      String label, long deadline) throws IOException {
    var remaining = deadline - SystemClock.elapsedRealtime();
    require(remaining > 0, "OVXN remote candidate fetch deadline exceeded");
    var connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout((int) remaining);
    connection.setReadTimeout((int) remaining);
    // With redirects off, a 3xx response fails the HTTP_OK check below instead of being followed
    // to another location.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setUseCaches(false);
    try {
      cancellation.attach(connection);
      require(connection.getResponseCode() == HttpURLConnection.HTTP_OK,
          "OVXN remote " + label + " request failed");
      cancellation.check();
      var encoding = connection.getHeaderField("Content-Encoding");
      require(encoding == null || encoding.equals("identity"),
          "OVXN remote content encoding is unsupported");
      // A length of -1 means unknown and is accepted; a declared length must equal the expected
      // size exactly.
      var length = connection.getContentLengthLong();
      require(length < 0 || length == expectedSize,
          "OVXN remote " + label + " integrity mismatch");
      byte[] bytes;
      try (var input = connection.getInputStream()) {
        // The cap is the smaller of the limit and the expected size. Example: with an expected
        // size of 1 000, a 1 500-byte body fails on the read that pushes the total past 1 000.
        bytes = read(input, Math.min(limit, expectedSize), deadline, cancellation);
      }
      // A body that is too short passes the cap, so length and SHA-256 are both compared against
      // the expected values here.
      require(bytes.length == expectedSize && sha256(bytes).equals(expectedHash),
          "OVXN remote " + label + " integrity mismatch");
      return bytes;
    } finally {
      cancellation.detach(connection);
      connection.disconnect();
    }
  }

  /**
   * Local reads pass no cancellation and a Long.MAX_VALUE deadline, so only the byte limit bounds
   * them.
   */
  private static byte[] read(File file, int limit) throws IOException {
    require(file.isFile() && !Files.isSymbolicLink(file.toPath()),
        "OVXN remote cache file is missing");
    try (var input = new FileInputStream(file)) {
      return read(input, limit, Long.MAX_VALUE, null);
    }
  }

  /**
   * Checks cancellation and the deadline both before and after each blocking read, so a read that
   * returns late still fails, and fails as soon as the running total exceeds limit. Example: with
   * a limit of 1 000, reads of 600 and 500 bytes reach 1 100 and throw before the second chunk is
   * kept.
   */
  private static byte[] read(InputStream input, int limit, long deadline,
      Cancellation cancellation) throws IOException {
    var output = new ByteArrayOutputStream(Math.min(limit, 16 * 1024));
    var buffer = new byte[8 * 1024];
    var total = 0;
    while (true) {
      if (cancellation != null) cancellation.check();
      require(SystemClock.elapsedRealtime() < deadline,
          "OVXN remote candidate fetch deadline exceeded");
      var read = input.read(buffer);
      if (read < 0) return output.toByteArray();
      if (cancellation != null) cancellation.check();
      require(SystemClock.elapsedRealtime() < deadline,
          "OVXN remote candidate fetch deadline exceeded");
      total += read;
      require(total <= limit,
          "OVXN remote response exceeds its byte limit");
      output.write(buffer, 0, read);
    }
  }

  /**
   * Creates parent directories and refuses to overwrite, then fsyncs the file contents and its
   * directory so that both the data and the directory entry survive a crash.
   */
  private static void write(File file, byte[] bytes) throws IOException {
    mkdirs(file.getParentFile());
    require(!file.exists(), "OVXN remote transaction output already exists");
    try (var output = new FileOutputStream(file)) {
      output.write(bytes);
      output.getFD().sync();
    }
    syncDirectory(file.getParentFile());
  }

  /**
   * Recurses upward until an existing directory is found, then on the way back creates each
   * missing level and fsyncs its parent. An existing directory that is a symlink, or a path that
   * exists as a non-directory, fails.
   */
  private static void mkdirs(File directory) throws IOException {
    if (directory.isDirectory()) {
      require(!Files.isSymbolicLink(directory.toPath()),
          "OVXN remote cache directory is a symlink");
      return;
    }
    require(!directory.exists(), "OVXN remote cache path is not a directory");
    var parent = directory.getParentFile();
    if (parent != null) mkdirs(parent);
    require(directory.mkdir(), "OVXN remote cache directory could not be created");
    if (parent != null) syncDirectory(parent);
  }

  /**
   * Post-order: each subdirectory is synced before the directory that contains it. Regular files
   * are not fsynced here.
   */
  private static void syncTree(File directory) throws IOException {
    var children = directory.listFiles();
    require(children != null, "OVXN remote cache directory is unreadable");
    for (var child : children)
      if (child.isDirectory()) syncTree(child);
    syncDirectory(directory);
  }

  /**
   * Opens the directory read-only through android.system.Os and fsyncs it, which makes renames,
   * creations and deletions inside it durable. Errno failures are reported as IOException.
   */
  private static void syncDirectory(File directory) throws IOException {
    FileDescriptor file = null;
    try {
      file = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
      Os.fsync(file);
    } catch (ErrnoException error) {
      throw new IOException("OVXN remote cache directory sync failed", error);
    } finally {
      if (file != null) try {
        Os.close(file);
      } catch (ErrnoException error) {
        throw new IOException("OVXN remote cache directory close failed", error);
      }
    }
  }

  /**
   * Returns every regular file under root as a slash-separated path relative to root, in the same
   * form as manifest entry paths, such as artifact/bundle.js.
   */
  private static Set<String> files(File root) throws IOException {
    var result = new HashSet<String>();
    collect(root, root, result);
    return result;
  }

  private static void collect(File root, File current, Set<String> result) throws IOException {
    require(current.isDirectory() && !Files.isSymbolicLink(current.toPath()),
        "OVXN remote cache directory is invalid");
    var children = current.listFiles();
    require(children != null, "OVXN remote cache directory is unreadable");
    for (var child : children) {
      require(!Files.isSymbolicLink(child.toPath()), "OVXN remote cache contains a symlink");
      if (child.isDirectory()) collect(root, child, result);
      else {
        require(child.isFile(), "OVXN remote cache entry is unsupported");
        // Backslashes become slashes, so relative paths compare equal to manifest paths whatever
        // File.separator is.
        result.add(root.toPath().relativize(child.toPath()).toString().replace('\\', '/'));
      }
    }
  }

  /**
   * Deletes staging directories left by loads that did not finish. load runs only under
   * CACHE_LOCK, so none of these belongs to a running load in this process. Any child that is not
   * a directory with a 36-character name of hex digits and dashes, the form UUID.toString
   * produces, aborts the load instead of being deleted.
   */
  private void cleanupTransactions() throws IOException {
    var children = transactions.listFiles();
    require(children != null, "OVXN remote transaction directory is unreadable");
    for (var child : children) {
      require(child.isDirectory() && child.getName().matches(
          "[0-9a-f-]{36}"), "OVXN remote transaction state is unsupported");
      assertNoSymlinks(child);
      deleteTree(child);
    }
    if (children.length > 0) syncDirectory(transactions);
  }

  /**
   * Completes or discards a repair that stopped between its two renames. If destination exists,
   * the leftovers are stale and deleted. More than one leftover for this identity, or one that is
   * not a directory, aborts the load.
   */
  private void recoverPublish(File destination) throws IOException {
    var children = candidates.listFiles();
    require(children != null, "OVXN remote candidate directory is unreadable");
    var prefix = ".previous-" + source.candidateIdentity + "-";
    var leftovers = new ArrayList<File>();
    for (var child : children) if (child.getName().startsWith(prefix)) leftovers.add(child);
    require(leftovers.size() <= 1 && (leftovers.isEmpty() || leftovers.get(0).isDirectory()),
        "OVXN remote candidate recovery state is ambiguous");
    // A missing destination plus exactly one leftover means the process stopped after moving the
    // old candidate aside, so that candidate is renamed back. The next verify then decides whether
    // it is still usable.
    if (!destination.exists() && leftovers.size() == 1) {
      require(leftovers.get(0).renameTo(destination),
          "OVXN remote candidate recovery failed");
      syncDirectory(candidates);
      return;
    }
    for (var leftover : leftovers) {
      assertNoSymlinks(leftover);
      deleteTree(leftover);
    }
    if (!leftovers.isEmpty()) syncDirectory(candidates);
  }

  /**
   * Deletes every candidate directory except retained and the one named by the pointer read at the
   * start of load, including .previous- leftovers of other identities. Example: with last-good A,
   * loading B keeps A and B; a later load of C, once B is last good, keeps B and C and deletes A.
   * A child whose name fits neither pattern aborts instead.
   */
  private void pruneCandidates(File retained, String previousLastGood) throws IOException {
    var children = candidates.listFiles();
    require(children != null, "OVXN remote candidate directory is unreadable");
    for (var child : children) {
      require(child.isDirectory()
              && (child.getName().matches("[a-f0-9]{64}")
                      || child.getName().matches(
                          "\\.previous-[a-f0-9]{64}-[0-9a-f-]{36}")),
          "OVXN remote candidate cache state is unsupported");
      if (!child.equals(retained)
          && (previousLastGood == null || !child.getName().equals(previousLastGood))) {
        assertNoSymlinks(child);
        deleteTree(child);
      }
    }
    syncDirectory(candidates);
  }

  /**
   * A symlink is reported before anything behind it is inspected, so the walk only descends
   * through real directories.
   */
  private static void assertNoSymlinks(File file) throws IOException {
    require(!Files.isSymbolicLink(file.toPath()),
        "OVXN remote cache contains a symlink");
    if (!file.isDirectory()) return;
    var children = file.listFiles();
    require(children != null, "OVXN remote cache directory is unreadable");
    for (var child : children) assertNoSymlinks(child);
  }

  /**
   * Deletes depth-first. A symlinked directory is removed as a link without being followed. A
   * missing path is a no-op, and any failed delete throws.
   */
  private static void deleteTree(File file) throws IOException {
    if (!file.exists()) return;
    if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
      var children = file.listFiles();
      require(children != null, "OVXN remote transaction is unreadable");
      for (var child : children) deleteTree(child);
    }
    require(file.delete(), "OVXN remote transaction cleanup failed");
  }

  /**
   * safePath rejects the textual forms that could escape, and the canonical-path prefix check
   * catches escapes through existing symlinks. The trailing separator keeps a sibling such as
   * candidates-x from passing as a path inside candidates.
   */
  private static File child(File parent, String path) throws IOException {
    var safe = safePath(path);
    var file = new File(parent, safe);
    var root = parent.getCanonicalPath() + File.separator;
    require(file.getCanonicalPath().startsWith(root),
        "OVXN remote path escapes its root");
    return file;
  }

  /**
   * Accepts only relative, slash-separated paths of at most 512 characters, with no backslash and
   * no empty, . or .. segment.
   */
  private static String safePath(String path) {
    require(path != null && !path.isEmpty() && path.length() <= 512
            && !path.startsWith("/") && !path.contains("\\"),
        "OVXN remote path is invalid");
    // split with -1 keeps trailing empty segments, so a/ and a//b are rejected just like ../b.
    for (var component : path.split("/", -1))
      require(!component.isEmpty() && !component.equals(".")
              && !component.equals(".."),
          "OVXN remote path is invalid");
    return path;
  }

  /**
   * Maps each permitted entry path to its role. Vector scenes must be named by 64 lowercase hex
   * digits, and any other path throws through unsupported().
   */
  private static String role(String path) {
    return path.equals("artifact/bundle.js") ? "artifact-bundle"
        : path.equals("artifact/manifest.json") ? "artifact-manifest"
        : path.equals("artifact/styles.json") ? "style-artifact"
        : path.equals("owner/program-artifact.json") ? "owner-metadata"
        : path.equals("owner/program.js") ? "owner-program"
        : path.equals("owner/program.xsb") ? "owner-program"
        : path.matches("artifact/assets/[a-f0-9]{64}\\.json") ? "vector-scene"
        : unsupported();
  }

  /**
   * Declared to return String only so that it fits the conditional chain in role; it always
   * throws.
   */
  private static String unsupported() {
    throw new IllegalStateException("OVXN remote candidate entry path is unsupported");
  }

  /**
   * Only schema /1 uses program.js. The other version that parseCandidate accepts, /2, uses
   * program.xsb.
   */
  private static String ownerProgramPath(JSONObject manifest) throws JSONException {
    return manifest.getString("schemaVersion").equals("ovxn.android-remote-candidate/1")
        ? "owner/program.js" : "owner/program.xsb";
  }

  private static URL remoteUrl(String raw, boolean allowInsecureHttp) throws IOException {
    require(raw != null && raw.length() <= 2048, "OVXN remote manifest URL is invalid");
    try {
      var uri = new URI(raw);
      var scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
      var host = uri.getHost() == null ? null : uri.getHost().toLowerCase(Locale.ROOT);
      var localInsecureHost = host != null && (host.equals("127.0.0.1")
          || host.equals("localhost"));
      var port = uri.getPort();
      if (scheme != null && scheme.equals("http") && port == 80
          || scheme != null && scheme.equals("https") && port == 443) port = -1;
      // Candidate paths end in /candidate.json after zero or more segments of unreserved
      // characters. Dev paths look like /ovxn/dev/v1/revisions/r12/manifest, with a revision
      // number of 1 to 15 digits and no leading zero.
      var manifestPath = uri.getRawPath() != null && uri.getRawPath().matches(
          "/(?:[A-Za-z0-9._~-]+/)*candidate\\.json");
      var devPath = uri.getRawPath() != null && uri.getRawPath().matches(
          "/ovxn/dev/v1/revisions/r[1-9][0-9]{0,14}/manifest");
      var pathAccepted = (manifestPath || devPath) && !uri.getRawPath().contains("%");
      // exact is built only from the parsed parts, so any extra, differently cased or explicitly
      // defaulted component in raw makes the equality below fail.
      var exact = scheme + "://" + host + (port < 0 ? "" : ":" + port) + uri.getRawPath();
      require(raw.equals(exact) && raw.matches("[\\x21-\\x7e]+")
              && host != null && host.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")
              && port <= 65535 && pathAccepted,
          "OVXN remote manifest URL is not canonical");
      require(scheme != null && host != null
                  && (scheme.equals("http") && (localInsecureHost || allowInsecureHttp)
                          || scheme.equals("https"))
                  && uri.getRawUserInfo() == null && uri.getRawQuery() == null
                  && uri.getRawFragment() == null && pathAccepted,
          "OVXN remote manifest URL must use HTTPS or loopback HTTP candidate manifest");
      return new URL(exact);
    } catch (URISyntaxException error) {
      throw new IOException("OVXN remote manifest URL is invalid", error);
    }
  }

  private static boolean sameOrigin(URL first, URL second) {
    var firstPort = first.getPort() < 0 ? first.getDefaultPort() : first.getPort();
    var secondPort = second.getPort() < 0 ? second.getDefaultPort() : second.getPort();
    return first.getProtocol().equals(second.getProtocol())
        && first.getHost().equalsIgnoreCase(second.getHost()) && firstPort == secondPort
        && second.getUserInfo() == null && second.getQuery() == null && second.getRef() == null;
  }

  private static byte[] required(Map<String, byte[]> entries, String path) {
    var bytes = entries.get(path);
    require(bytes != null, "OVXN remote candidate entry is missing: " + path);
    return bytes;
  }

  /**
   * Accepts only values that org.json holds as Integer. A fractional number such as 12.5, a
   * string, or a value too large for int is rejected rather than converted.
   */
  private static int exactInt(JSONObject value, String key) throws JSONException {
    var raw = value.get(key);
    require(raw instanceof Integer,
        "OVXN remote integer is invalid: " + key);
    return (Integer) raw;
  }

  /**
   * Requires exactly 64 lowercase hex digits, the form that sha256 produces, so upper-case hex
   * fails even when the digest is the same.
   */
  private static String identity(String value, String context) {
    require(value != null && value.matches("[a-f0-9]{64}"),
        "OVXN " + context + " identity is invalid");
    return value;
  }

  private static String bounded(String value, int limit, String context) {
    require(value != null && !value.isEmpty() && value.length() <= limit,
        "OVXN " + context + " is invalid");
    return value;
  }

  /**
   * Masking each byte to 0..255 and formatting it with %02x gives two lowercase digits per byte,
   * for example 0x0a gives 0a, for 64 characters in all. SHA-256 is a required platform algorithm,
   * so the catch is treated as impossible.
   */
  private static String sha256(byte[] bytes) {
    try {
      var digest = MessageDigest.getInstance("SHA-256").digest(bytes);
      var hex = new StringBuilder(64);
      for (var value : digest) hex.append(String.format("%02x", value & 0xff));
      return hex.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new AssertionError(error);
    }
  }

  /**
   * The length must equal the key count and every key must be present, so for distinct keys the
   * object has exactly these fields, no more and no fewer.
   */
  private static void exact(JSONObject object, String... keys) {
    require(object.length() == keys.length,
        "OVXN remote JSON object shape is invalid");
    for (var key : keys)
      require(object.has(key), "OVXN remote JSON field is missing: " + key);
  }

  /**
   * Every validation failure surfaces as IllegalStateException with its message, which is why load
   * also catches RuntimeException.
   */
  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalStateException(message);
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
    // The cast is erased at runtime, so no ClassCastException occurs. At the call site T is
    // inferred as RuntimeException, so the checked type need not be declared.
    throw (T) error;
  }

  /**
   * The fields are final and set once by parse. plan is the JSONObject whose identity is held in
   * identity, and it is embedded in each last-good pointer written for this source.
   */
  static final class Source {
    final URL manifestUrl;
    final String candidateIdentity;
    final String manifestHash;
    final int manifestSize;
    final String identity;
    final JSONObject plan;
    final boolean provisional;

    Source(URL manifestUrl, String candidateIdentity, String manifestHash, int manifestSize,
        String identity, JSONObject plan, boolean provisional) {
      this.manifestUrl = manifestUrl;
      this.candidateIdentity = candidateIdentity;
      this.manifestHash = manifestHash;
      this.manifestSize = manifestSize;
      this.identity = identity;
      this.plan = plan;
      this.provisional = provisional;
    }
  }

  /**
   * Shared between the loading thread, the network thread and any thread that calls cancel, with
   * all state guarded by the object's monitor. Once cancelled it stays cancelled, and only one
   * connection and one fetch task can be registered at a time.
   */
  static final class Cancellation {
    private HttpURLConnection connection;
    private FutureTask<byte[]> task;
    private boolean cancelled;
    private boolean ownerStartClaimed;

    synchronized void check() {
      require(!cancelled, "OVXN remote candidate fetch was cancelled");
    }

    synchronized void attach(HttpURLConnection value) {
      check();
      require(connection == null, "OVXN remote candidate connection is already active");
      connection = value;
    }

    synchronized void detach(HttpURLConnection value) {
      if (connection == value) connection = null;
    }

    synchronized void attach(FutureTask<byte[]> value) {
      check();
      require(task == null, "OVXN remote candidate fetch is already active");
      task = value;
    }

    synchronized void detach(FutureTask<byte[]> value) {
      if (task == value) task = null;
    }

    /**
     * Opens a section during which cancel() waits. It fails if cancellation has already happened
     * or another claim is open, and it must be paired with finishOwnerStart, which wakes any
     * waiting cancel().
     */
    synchronized void beginOwnerStart() {
      check();
      require(!ownerStartClaimed, "OVXN remote owner start is already claimed");
      ownerStartClaimed = true;
    }

    synchronized void finishOwnerStart() {
      require(ownerStartClaimed, "OVXN remote owner start was not claimed");
      ownerStartClaimed = false;
      notifyAll();
    }

    /**
     * Waits while an owner-start claim is open, then sets cancelled and takes the registered task
     * and connection under the monitor. The potentially blocking cancel and disconnect run after
     * the monitor is released. An interrupt during the wait is remembered, the wait goes on, and
     * the flag is restored at the end.
     */
    void cancel() {
      HttpURLConnection active;
      FutureTask<byte[]> activeTask;
      boolean interrupted = false;
      synchronized (this) {
        while (ownerStartClaimed) {
          try {
            wait();
          } catch (InterruptedException error) {
            interrupted = true;
          }
        }
        cancelled = true;
        active = connection;
        activeTask = task;
      }
      // Cancelling the task with true interrupts the network thread, and disconnecting unblocks a
      // socket read that does not respond to interrupts.
      if (activeTask != null) activeTask.cancel(true);
      if (active != null) active.disconnect();
      if (interrupted) Thread.currentThread().interrupt();
    }
  }

  /**
   * Result of verify: the parsed manifest, an unmodifiable map from entry path to its checked
   * bytes, and the total byte count including candidate.json.
   */
  private static final class Verified {
    final JSONObject candidate;
    final Map<String, byte[]> entries;
    final int totalBytes;

    Verified(JSONObject candidate, Map<String, byte[]> entries, int totalBytes) {
      this.candidate = candidate;
      this.entries = entries;
      this.totalBytes = totalBytes;
    }
  }
}
