/*
 * Validates an owner program's metadata and a capability authority document, then serves that
 * owner's capability calls on the thread that built the host. Calls arrive through call() as
 * permission-lease acquire and release, or as provider invocations. Checkpoint and localStorage
 * invocations are handled here over two MMKV instances derived from the app id, and audioPlayback,
 * microphone and network invocations are forwarded to a LiveResourceHost. Local storage keeps
 * values under "d:" keys, an ordered key index and a revision counter, while a checkpoint
 * snapshots every entry into one latest record. On construction the live storage is reconciled
 * with that record. The continuation methods then move a freshly created checkpoint through
 * pending, in-flight and ready states, and every write path records the old state so a failure can
 * roll back; a failed rollback stops the host.
 */
package dev.brimevik.shell;

import android.content.Context;
import android.util.Base64;

import com.tencent.mmkv.MMKV;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to the thread that constructed it: call, close and the continuation
 * methods reject other threads, and every entry point that changes state also requires accepting
 * to still be true. Closing syncs both stores and returns the shared storage lease.
 */
final class CapabilityHost implements AutoCloseable {
    /**
     * Command codes for call(): 0 acquires a lease, 1 releases one, 2 invokes a provider; call
     * rejects any other value.
     */
    static final int PERMISSION_ACQUIRE = 0;

    static final int PERMISSION_RELEASE = 1;

    static final int PROVIDER_INVOKE = 2;

    /**
     * Byte bound used twice in call(): the raw request payload must be 1 to 1,100,000 bytes, and
     * the UTF-8 canonical response must fit the same range.
     */
    private static final int INPUT_LIMIT = 1_100_000;

    /**
     * Used as two separate caps: the number of distinct request ids one host will ever invoke, and
     * the number of entries one checkpoint may hold.
     */
    private static final int REQUEST_LIMIT = 65_536;

    /**
     * Upper bound, in UTF-8 bytes, on the canonical text of a whole checkpoint record (4 MiB); the
     * entry array is also held 4,096 bytes under it.
     */
    private static final int CHECKPOINT_LIMIT = 4_194_304;

    /**
     * Values live under "d:" + keyToken(key); normalizeKeys and clear pick data entries only by
     * this prefix, so the "m:" metadata keys below are never read or removed as data.
     */
    private static final String DATA_PREFIX = "d:";

    /**
     * Holds a JSON array of key tokens in insertion order; it is what lets key(index) return the
     * same order after a restart.
     */
    private static final String INDEX_KEY = "m:index";

    /**
     * A long in the data store, read as 0 when absent, raised by exactly one on each real
     * localStorage change and compared with a checkpoint's storageRevision to decide which side is
     * newer.
     */
    private static final String STORAGE_REVISION_KEY = "m:storage-revision";

    /**
     * Only one checkpoint record exists per app: each create overwrites this key in the checkpoint
     * store, and the continuation methods rewrite the same key.
     */
    private static final String LATEST_CHECKPOINT_KEY = "m:checkpoint-latest";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Guards the once-per-process MMKV.initialize call; the initialized flag below is only read
     * and written while this lock is held.
     */
    private static final Object INIT_LOCK = new Object();

    /**
     * Keyed by app id, so hosts for the same app obtain their StoragePair through this shared
     * registry; each host holds one lease and gives it back in close(), or in the constructor if
     * setup fails.
     */
    private static final SharedCloseableRegistry<String, StoragePair> STORAGE_REGISTRY =
        new SharedCloseableRegistry<>();

    private static boolean initialized;

    private final String appId;
    private final String appArtifactIdentity;
    private final String programArtifactIdentity;
    private final String ownerScopeId;
    private final int ownerGeneration;
    private final String admissionIdentity;
    private final String pageRevisionIdentity;
    /**
     * Admitted capability name to its required permission set; its key set alone decides which
     * capabilities validateRequest accepts.
     */
    private final Map<String, Set<String>> capabilityPermissions;
    /**
     * Union of every admitted route's permissions; acquire issues a lease only for a permission in
     * this set.
     */
    private final Set<String> permissions;
    private final SharedCloseableRegistry.Lease<String, StoragePair> storageLease;
    private final MMKV storage;
    private final MMKV checkpointStorage;
    /**
     * Outstanding leases, token to permission; a token moves into usedLeases when an invocation
     * consumes it, so each lease authorizes at most one invocation and only release() clears it
     * from both.
     */
    private final Map<String, String> leases = new HashMap<>();
    private final Set<String> usedLeases = new HashSet<>();
    /**
     * Every requestId this host has accepted; an id is recorded before permissions are checked, so
     * a call that fails afterwards still uses up its id and counts toward REQUEST_LIMIT.
     */
    private final Set<String> invokedRequests = new HashSet<>();
    /**
     * In-memory, ordered list of localStorage keys; persistKeys writes it to INDEX_KEY, and
     * snapshots, length and key(index) all follow this order.
     */
    private final ArrayList<String> keys = new ArrayList<>();
    private final Thread ownerThread = Thread.currentThread();
    private final LiveResourceHost liveResourceHost;
    /**
     * Feeds tokens "lease:1", "lease:2", and so on; it is only ever incremented, so a released
     * token's text is not reissued by this host.
     */
    private long leaseSequence;
    /**
     * Becomes false in close() or when a rollback itself fails; closed only makes a second close()
     * return at once.
     */
    private boolean accepting = true;
    private boolean closed;
    /**
     * restoreState is what the owner is told about checkpoint state; pendingContinuationCheckpoint
     * is a checkpoint created in this session and not yet taken, and
     * inFlightContinuationCheckpoint is one taken but not yet marked ready or abandoned.
     */
    private RestoreState restoreState;
    private RestoreState pendingContinuationCheckpoint;
    private RestoreState inFlightContinuationCheckpoint;

    private CapabilityHost(
        Context context,
        OwnerMetadata owner,
        String ownerScopeId,
        int ownerGeneration,
        Map<String, Set<String>> capabilityPermissions,
        LiveResourceHost liveResourceHost
    ) {
        appId = owner.appId;
        appArtifactIdentity = owner.appArtifactIdentity;
        programArtifactIdentity = owner.programArtifactIdentity;
        this.ownerScopeId = ownerScopeId;
        this.ownerGeneration = ownerGeneration;
        admissionIdentity = owner.admissionIdentity;
        pageRevisionIdentity = owner.pageRevisionIdentity;
        // Each permission set is copied into a new unmodifiable HashSet, so later changes to the
        // caller's map or sets do not reach this host.
        Map<String, Set<String>> routes = new HashMap<>();
        Set<String> allPermissions = new HashSet<>();
        for (Map.Entry<String, Set<String>> route : capabilityPermissions.entrySet()) {
            Set<String> required =
                Collections.unmodifiableSet(new HashSet<>(route.getValue()));
            routes.put(route.getKey(), required);
            allPermissions.addAll(required);
        }
        this.capabilityPermissions = Collections.unmodifiableMap(routes);
        permissions = Collections.unmodifiableSet(allPermissions);
        this.liveResourceHost = liveResourceHost;
        // Storage is opened only when checkpoint or localStorage is admitted; otherwise all three
        // storage fields stay null and the state is "none" at revision 0.
        boolean storageRequired = routes.containsKey("checkpoint")
            || routes.containsKey("localStorage");
        if (!storageRequired) {
            storageLease = null;
            storage = null;
            checkpointStorage = null;
            restoreState = new RestoreState("none", null, 0, false);
            return;
        }
        // The factory runs only when the registry opens storage for this app id; the pair's two
        // MMKV instances are then shared through this lease.
        storageLease = STORAGE_REGISTRY.acquire(
            appId,
            storageAppId -> openStoragePair(context, storageAppId)
        );
        storage = storageLease.value().storage;
        checkpointStorage = storageLease.value().checkpoints;
        // normalizeKeys must run first so keys matches the stored data before recoverPortableState
        // compares or restores entries.
        try {
            normalizeKeys();
            restoreState = recoverPortableState();
        } catch (RuntimeException failure) {
            try {
                storageLease.close();
            } catch (RuntimeException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    /**
     * The initialize step is serialized and done once per process; an empty root directory from it
     * counts as failure. The two instances are opened by hashed ids, and if the checkpoint
     * instance cannot be opened the data instance is closed so nothing stays open.
     */
    private static StoragePair openStoragePair(Context appContext, String appId) {
        synchronized (INIT_LOCK) {
            if (!initialized) {
                require(
                    !MMKV.initialize(appContext.getApplicationContext()).isEmpty(),
                    "OVXN MMKV initialization failed"
                );
                initialized = true;
            }
        }
        MMKV storage = MMKV.mmkvWithID(storageIdForApp(appId));
        require(
            storage != null,
            "OVXN MMKV instance is unavailable"
        );
        MMKV checkpoints = MMKV.mmkvWithID(checkpointStorageIdForApp(appId));
        if (checkpoints == null) {
            storage.close();
            throw new IllegalStateException(
                "OVXN MMKV checkpoint instance is unavailable"
            );
        }
        return new StoragePair(storage, checkpoints);
    }

    /**
     * Full check used by create(): shapes, identity formats and recomputed canonical identities.
     */
    static OwnerMetadata verifyOwnerMetadata(JSONObject metadata) throws JSONException {
        return verifyOwnerMetadata(metadata, true);
    }

    /**
     * Same shape and format checks, but with every canonical-identity and canonical-equality
     * comparison switched off.
     */
    static OwnerMetadata verifyEmbeddedOwnerMetadata(JSONObject metadata)
        throws JSONException {
        return verifyOwnerMetadata(metadata, false);
    }

    /**
     * Walks the metadata tree level by level: exact() pins each object's field set, hash()
     * requires 64 lowercase hex for every identity, cross-field equalities tie metadata, admission
     * plan, page revision, route plan and runtime ABI together, and with enforceCanonicalIdentity
     * each identity is recomputed with canonicalIdentity. The first failure throws
     * IllegalStateException.
     */
    private static OwnerMetadata verifyOwnerMetadata(
        JSONObject metadata,
        boolean enforceCanonicalIdentity
    )
        throws JSONException {
        // exact() requires these 20 names and no others, so an extra or missing field fails before
        // any value is read.
        exact(
            metadata,
            "schemaVersion",
            "appId",
            "profile",
            "sourceIdentity",
            "artifactIdentity",
            "artifactReceiptIdentity",
            "runtimeABIIdentity",
            "admissionPlan",
            "renderer",
            "modules",
            "vectorAssets",
            "hostModuleCatalogIdentity",
            "moduleBindings",
            "linkerInputs",
            "linkerInputIdentity",
            "compiler",
            "program",
            "execution",
            "inputBundle",
            "identity"
        );
        String profile = metadata.getString("profile");
        // Only this schema version and the profiles "embedded" and "remote" are accepted; profile
        // later gates the source-execution form.
        require(
            metadata.getString("schemaVersion")
                .equals("ovxn.android-owner-program-artifact/2")
                && ("embedded".equals(profile) || "remote".equals(profile)),
            "OVXN owner metadata shape is unsupported"
        );
        String identity = hash(metadata.getString("identity"), "owner program artifact");
        String appArtifactIdentity = hash(
            metadata.getString("artifactIdentity"),
            "app artifact"
        );
        // canonicalIdentity drops only the top-level "identity" field, so nested objects are
        // hashed with their own identity fields included.
        require(
            !enforceCanonicalIdentity || identity.equals(canonicalIdentity(metadata)),
            "OVXN owner metadata is not canonical"
        );
        String appId = bounded(metadata.getString("appId"), 256, "app id");
        // Format check only: these values must look like SHA-256 hex, but apart from
        // runtimeABIIdentity none is compared with anything else here.
        for (String field :
            new String[] {
                "sourceIdentity",
                "artifactIdentity",
                "artifactReceiptIdentity",
                "runtimeABIIdentity",
                "hostModuleCatalogIdentity",
                "linkerInputIdentity",
            }) {
            hash(metadata.getString(field), "owner metadata " + field);
        }
        JSONObject program = metadata.getJSONObject("program");
        JSONObject execution = metadata.getJSONObject("execution");
        JSONObject inputBundle = metadata.getJSONObject("inputBundle");
        exact(program, "contentHash", "size");
        exact(execution, "format", "engineVersion", "profile", "contentHash", "size");
        exact(inputBundle, "contentHash", "size");
        // exactInt accepts only an Integer, so a size written as a large Long or as a decimal such
        // as 12.0 is rejected along with zero and negatives.
        require(
            exactInt(program, "size") > 0
                && exactInt(execution, "size") > 0
                && exactInt(inputBundle, "size") > 0,
            "OVXN owner content size is invalid"
        );
        hash(program.getString("contentHash"), "owner program content");
        hash(execution.getString("contentHash"), "owner execution content");
        hash(inputBundle.getString("contentHash"), "owner input bundle content");
        // Two execution forms pass: bytecode with its fixed profile for either profile value, or,
        // only when profile is "remote", plain source whose content hash and size equal the
        // program's.
        boolean bytecodeExecution = "xs-bytecode".equals(execution.getString("format"))
            && "metered-32bit-cesu8".equals(execution.getString("profile"));
        boolean remoteSourceExecution = "remote".equals(profile)
            && "source".equals(execution.getString("format"))
            && "utf8-source".equals(execution.getString("profile"))
            && execution.getString("contentHash").equals(program.getString("contentHash"))
            && exactInt(execution, "size") == exactInt(program, "size");
        // The engine version is compared as an exact string; any other value fails along with an
        // unknown execution form.
        require(
            "17.8.0".equals(execution.getString("engineVersion"))
                && (bytecodeExecution || remoteSourceExecution),
            "OVXN owner execution profile is invalid"
        );
        JSONObject admission = metadata.getJSONObject("admissionPlan");
        exact(
            admission,
            "schemaVersion",
            "appId",
            "profile",
            "runtimeProfile",
            "artifactIdentity",
            "sourceIdentity",
            "artifactPlanIdentity",
            "generatedTypesIdentity",
            "pageRevision",
            "runtimeABI",
            "renderer",
            "modules",
            "capabilityRoutes",
            "bundle",
            "vectorAssets",
            "style",
            "identity"
        );
        String admissionIdentity = hash(
            admission.getString("identity"),
            "owner admission"
        );
        // Even without canonical checks the admission plan must agree with the metadata on appId,
        // profile, artifactIdentity and sourceIdentity; renderer, modules and the admission
        // identity are compared through canonical text only when enforcing.
        require(
            admission.getString("schemaVersion").equals("ovxn.artifact-admission-plan/3")
                && admission.getString("appId").equals(appId)
                && admission.getString("profile").equals(metadata.getString("profile"))
                && admission.getString("artifactIdentity")
                    .equals(metadata.getString("artifactIdentity"))
                && admission.getString("sourceIdentity")
                    .equals(metadata.getString("sourceIdentity"))
                && (
                    !enforceCanonicalIdentity
                        || (
                            canonical(admission.get("renderer"), false)
                                .equals(canonical(metadata.get("renderer"), false))
                                && canonical(admission.get("modules"), false)
                                    .equals(canonical(metadata.get("modules"), false))
                                && admissionIdentity.equals(canonicalIdentity(admission))
                        )
                ),
            "OVXN owner admission is not canonical"
        );
        hash(admission.getString("artifactPlanIdentity"), "owner artifact plan");
        hash(admission.getString("generatedTypesIdentity"), "owner generated types");
        // The page revision nested in the admission plan is the source of pageRevisionIdentity,
        // which every later request and checkpoint record must repeat.
        JSONObject pageRevision = admission.getJSONObject("pageRevision");
        exact(
            pageRevision,
            "schemaVersion",
            "appId",
            "bundle",
            "vectorAssets",
            "style",
            "identity"
        );
        String pageRevisionIdentity = hash(
            pageRevision.getString("identity"),
            "page revision"
        );
        JSONObject admittedStyle = admission.getJSONObject("style");
        JSONObject revisedStyle = pageRevision.getJSONObject("style");
        exact(admittedStyle, "identity", "dictionaryIdentity", "contentHash", "size");
        exact(revisedStyle, "identity", "dictionaryIdentity", "contentHash", "size");
        hash(admittedStyle.getString("identity"), "style artifact");
        hash(admittedStyle.getString("dictionaryIdentity"), "style dictionary");
        hash(admittedStyle.getString("contentHash"), "style content");
        // The admitted style needs a positive Integer size; when enforcing, its canonical text
        // must equal the page revision's style text exactly, so the revised copy inherits the
        // admitted style's checked formats.
        require(
            exactInt(admittedStyle, "size") > 0
                && (
                    !enforceCanonicalIdentity
                        || canonical(admittedStyle, false)
                            .equals(canonical(revisedStyle, false))
                ),
            "OVXN style admission is not canonical"
        );
        require(
            pageRevision.getString("schemaVersion").equals("ovxn.page-revision/2")
                && pageRevision.getString("appId").equals(appId)
                && (
                    !enforceCanonicalIdentity
                        || pageRevisionIdentity.equals(canonicalIdentity(pageRevision))
                ),
            "OVXN page revision is not canonical"
        );
        // The route plan's appId must match, and its identity is only format-checked and
        // recomputed when enforcing; its routes array is read later by create().
        JSONObject routes = admission.getJSONObject("capabilityRoutes");
        exact(
            routes,
            "schemaVersion",
            "appId",
            "capabilityAdmissionIdentity",
            "hostProfileIdentity",
            "providerInventoryIdentity",
            "routes",
            "identity"
        );
        require(
            routes.getString("schemaVersion").equals("ovxn.capability-route-plan/1")
                && routes.getString("appId").equals(appId)
                && (
                    !enforceCanonicalIdentity
                        || hash(routes.getString("identity"), "capability route plan")
                            .equals(canonicalIdentity(routes))
                ),
            "OVXN capability route plan is not canonical"
        );
        hash(
            routes.getString("capabilityAdmissionIdentity"),
            "capability admission"
        );
        hash(routes.getString("hostProfileIdentity"), "capability host profile");
        hash(routes.getString("providerInventoryIdentity"), "provider inventory");
        JSONObject runtimeABI = admission.getJSONObject("runtimeABI");
        exact(
            runtimeABI,
            "schemaVersion",
            "nativeVersion",
            "reactVersion",
            "twVersion",
            "identity"
        );
        // The ABI object's identity must equal metadata.runtimeABIIdentity as a string in both
        // modes; the canonical recomputation applies only when enforcing.
        require(
            runtimeABI.getString("schemaVersion").equals("ovxn.runtime-abi/1")
                && runtimeABI.getString("identity")
                    .equals(metadata.getString("runtimeABIIdentity"))
                && (
                    !enforceCanonicalIdentity
                        || hash(runtimeABI.getString("identity"), "runtime ABI")
                            .equals(canonicalIdentity(runtimeABI))
                ),
            "OVXN runtime ABI is not canonical"
        );
        // programArtifactIdentity receives the metadata's own top-level identity, and the
        // admission plan is kept as the JSON object so create() can read its capability routes.
        return new OwnerMetadata(
            appId,
            appArtifactIdentity,
            identity,
            admissionIdentity,
            pageRevisionIdentity,
            admission
        );
    }

    /**
     * Remote-profile entry point: canonical checks on, no live resource host, so only checkpoint
     * and localStorage routes can be admitted.
     */
    static CapabilityHost create(
        Context context,
        OwnerMetadata metadata,
        JSONObject capabilityAuthority,
        String ownerScopeId,
        int ownerGeneration
    )
        throws JSONException {
        return create(
            context,
            metadata,
            capabilityAuthority,
            ownerScopeId,
            ownerGeneration,
            null,
            true
        );
    }

    /**
     * Like the overload above but with a live resource host, which create() requires once
     * audioPlayback, microphone or network is admitted.
     */
    static CapabilityHost create(
        Context context,
        OwnerMetadata metadata,
        JSONObject capabilityAuthority,
        String ownerScopeId,
        int ownerGeneration,
        LiveResourceHost liveResourceHost
    )
        throws JSONException {
        return create(
            context,
            metadata,
            capabilityAuthority,
            ownerScopeId,
            ownerGeneration,
            liveResourceHost,
            true
        );
    }

    /**
     * Embedded variants pass enforceCanonicalIdentity false, which skips the authority document's
     * identity recomputation.
     */
    static CapabilityHost createEmbedded(
        Context context,
        OwnerMetadata metadata,
        JSONObject capabilityAuthority,
        String ownerScopeId,
        int ownerGeneration
    )
        throws JSONException {
        return create(
            context,
            metadata,
            capabilityAuthority,
            ownerScopeId,
            ownerGeneration,
            null,
            false
        );
    }

    static CapabilityHost createEmbedded(
        Context context,
        OwnerMetadata metadata,
        JSONObject capabilityAuthority,
        String ownerScopeId,
        int ownerGeneration,
        LiveResourceHost liveResourceHost
    )
        throws JSONException {
        return create(
            context,
            metadata,
            capabilityAuthority,
            ownerScopeId,
            ownerGeneration,
            liveResourceHost,
            false
        );
    }

    /**
     * First validates the Android authority document, then matches each admitted route against its
     * authority route; the resulting name-to-permissions map, plus the live host, goes to the
     * constructor. Any mismatch, duplicate or unsupported name throws before storage is touched.
     */
    private static CapabilityHost create(
        Context context,
        OwnerMetadata metadata,
        JSONObject capabilityAuthority,
        String ownerScopeId,
        int ownerGeneration,
        LiveResourceHost liveResourceHost,
        boolean enforceCanonicalIdentity
    )
        throws JSONException {
        exact(
            capabilityAuthority,
            "schemaVersion",
            "capabilities",
            "identity"
        );
        require(
            capabilityAuthority
                .getString("schemaVersion")
                .equals("ovxn.android-capability-authority/1")
                && (
                    !enforceCanonicalIdentity
                        || hash(
                            capabilityAuthority.getString("identity"),
                            "capability authority"
                        )
                            .equals(canonicalIdentity(capabilityAuthority))
                ),
            "OVXN capability authority is not canonical"
        );
        JSONArray authorityRoutes = capabilityAuthority.getJSONArray("capabilities");
        Set<String> supportedCapabilities = new HashSet<>();
        // supportedCapabilities.add returns false for a repeated name, so an authority listing the
        // same capability twice is rejected in this loop.
        for (int index = 0; index < authorityRoutes.length(); index += 1) {
            JSONObject route = authorityRoutes.getJSONObject(index);
            exact(
                route,
                "name",
                "contractVersion",
                "providerId",
                "requiredPermissions",
                "isolation"
            );
            String name = route.getString("name");
            require(
                (
                    "audioPlayback".equals(name)
                        || "checkpoint".equals(name)
                        || "localStorage".equals(name)
                        || "microphone".equals(name)
                        || "network".equals(name)
                )
                    && supportedCapabilities.add(name)
                    && route.getString("isolation").equals("app-id")
                    && route.getJSONArray("requiredPermissions").length() > 0,
                "OVXN capability authority route is unsupported"
            );
        }
        // The admission plan and its route plan must both carry the metadata's appId.
        String appId = metadata.appId;
        JSONObject admission = metadata.admissionPlan;
        require(
            admission.getString("appId").equals(appId),
            "OVXN capability app id mismatch"
        );
        JSONObject routes = admission.getJSONObject("capabilityRoutes");
        require(
            routes.getString("appId").equals(appId),
            "OVXN capability route app mismatch"
        );
        JSONArray admitted = routes.getJSONArray("routes");
        Map<String, Set<String>> capabilityPermissions = new HashMap<>();
        for (int index = 0; index < admitted.length(); index += 1) {
            JSONObject route = admitted.getJSONObject(index);
            exact(
                route,
                "name",
                "providerId",
                "contractVersion",
                "requiredPermissions",
                "isolation"
            );
            String name = route.getString("name");
            // findCapability throws when the name is absent from the authority or appears more
            // than once, so an admitted route with no authority route fails here.
            JSONObject authority = findCapability(authorityRoutes, name);
            JSONArray permissions = route.getJSONArray("requiredPermissions");
            JSONArray authorityPermissions =
                authority.getJSONArray("requiredPermissions");
            Set<String> permissionSet = new HashSet<>();
            // Each permission must be 1 to 256 characters; duplicates collapse in the set and are
            // caught by the size check below.
            for (int permissionIndex = 0; permissionIndex < permissions.length(); permissionIndex += 1) {
                permissionSet.add(
                    bounded(
                        permissions.getString(permissionIndex),
                        256,
                        "capability permission"
                    )
                );
            }
            // put(...) == null rejects a route admitted twice. sameStrings compares in order, so
            // ["a","b"] against ["b","a"] fails, and with ["a","a"] the set size 1 differs from
            // the array length 2.
            require(
                capabilityPermissions.put(name, permissionSet) == null
                    && route.getString("providerId").equals(authority.getString("providerId"))
                    && route.getString("contractVersion")
                        .equals(authority.getString("contractVersion"))
                    && route.getString("isolation")
                        .equals(authority.getString("isolation"))
                    && sameStrings(permissions, authorityPermissions)
                    && permissionSet.size() == permissions.length(),
                "OVXN capability route does not match Android authority"
            );
        }
        // A live host is needed only if a live-resource route was admitted; storage-only apps may
        // pass null.
        require(
            !(
                    capabilityPermissions.containsKey("audioPlayback")
                        || capabilityPermissions.containsKey("microphone")
                        || capabilityPermissions.containsKey("network")
                )
                || liveResourceHost != null,
            "OVXN live resource host is unavailable"
        );
        return new CapabilityHost(
            context,
            metadata,
            ownerScopeId,
            ownerGeneration,
            capabilityPermissions,
            liveResourceHost
        );
    }

    /**
     * The id is "ovxn." plus 64 hex digits of SHA-256 over the UTF-8 app id, so its length is
     * fixed and no character of the app id reaches the store name.
     */
    static String storageIdForApp(String appId) {
        return "ovxn." + sha256(appId.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The checkpoint store uses the same hashed id with a suffix, so both stores of an app derive
     * from one app id.
     */
    static String checkpointStorageIdForApp(String appId) {
        return storageIdForApp(appId) + ".checkpoints";
    }

    /**
     * Plain read with no thread or state check; it reflects the latest assignment made by
     * construction, a checkpoint, a mutation or a continuation call.
     */
    RestoreState restoreState() {
        return restoreState;
    }

    /**
     * Hands out the checkpoint created since the last take and moves it to in-flight; taking a
     * second one while another is in flight fails. The pending slot is cleared even when nothing
     * was pending, and null means there is nothing to continue from.
     */
    RestoreState takeContinuationCheckpoint() {
        require(ownerThread == Thread.currentThread(),
            "OVXN continuation checkpoint used from wrong thread");
        require(accepting, "OVXN continuation checkpoint host is stopped");
        RestoreState current = pendingContinuationCheckpoint;
        if (current != null) {
            require(
                inFlightContinuationCheckpoint == null,
                "OVXN continuation checkpoint is already in flight"
            );
            inFlightContinuationCheckpoint = current;
        }
        pendingContinuationCheckpoint = null;
        return current;
    }

    /**
     * Ends the in-flight state for a matching id without touching storage or restoreState; a
     * mismatched or absent in-flight checkpoint throws.
     */
    void abandonContinuationCheckpoint(String checkpointId) {
        require(ownerThread == Thread.currentThread(),
            "OVXN continuation checkpoint used from wrong thread");
        require(accepting, "OVXN continuation checkpoint host is stopped");
        RestoreState current = inFlightContinuationCheckpoint;
        require(
            current != null && current.checkpointId.equals(checkpointId),
            "OVXN continuation checkpoint is not in flight"
        );
        inFlightContinuationCheckpoint = null;
    }

    /**
     * Promotes an in-flight checkpoint to continuation-ready. In-flight is cleared before any
     * check, so one failed attempt still ends it. The stored record must carry this id and not yet
     * be ready, and restoreState must show it as "matched".
     */
    void markContinuationReady(String checkpointId) {
        require(ownerThread == Thread.currentThread(),
            "OVXN continuation checkpoint used from wrong thread");
        require(
            accepting && checkpointStorage != null,
            "OVXN continuation checkpoint host is stopped"
        );
        RestoreState current = inFlightContinuationCheckpoint;
        inFlightContinuationCheckpoint = null;
        require(
            current != null && current.checkpointId.equals(checkpointId),
            "OVXN continuation checkpoint is not pending"
        );
        JSONObject record = readCheckpoint(checkpointId);
        require(
            !record.optBoolean("continuationReady", false),
            "OVXN continuation checkpoint is already ready"
        );
        // The stored record text is kept so the catch below can write it back exactly as it was.
        String previousLatest = checkpointStorage.decodeString(
            LATEST_CHECKPOINT_KEY,
            null
        );
        require(previousLatest != null, "OVXN continuation checkpoint is missing");
        try {
            // Any localStorage change after the checkpoint triggers recordStorageMutation, which
            // sets disposition to "newer"; that, a revision change or different entries all mark
            // the checkpoint stale here.
            boolean checkpointMatches = restoreState.checkpointId != null
                && restoreState.checkpointId.equals(checkpointId)
                && restoreState.disposition.equals("matched")
                && recordMatchesCurrentOwner(record)
                && exactSafeInteger(record, "storageRevision") == storageRevision()
                && sameEntries(record.getJSONArray("entries"));
            require(
                checkpointMatches,
                "OVXN continuation checkpoint is stale"
            );
            record.put("continuationReady", true);
            // The identity is recomputed because continuationReady is part of the hashed form;
            // without it readCheckpoint would reject the record on the next read.
            record.put("identity", canonicalIdentity(record));
            require(
                checkpointStorage.encode(
                    LATEST_CHECKPOINT_KEY,
                    canonical(record, false)
                ),
                "OVXN continuation checkpoint update failed"
            );
            checkpointStorage.sync();
        } catch (JSONException error) {
            throw new IllegalStateException(
                "OVXN continuation checkpoint is invalid",
                error
            );
        } catch (RuntimeException failure) {
            // On a runtime failure the earlier record text is written back and synced; if that
            // write also fails, rollback stops the host.
            rollback(failure, () -> {
                require(
                    checkpointStorage.encode(
                        LATEST_CHECKPOINT_KEY,
                        previousLatest
                    ),
                    "OVXN continuation checkpoint rollback failed"
                );
                checkpointStorage.sync();
            });
            throw failure;
        }
        // Only the ready flag changes; disposition and revision are carried over from the matched
        // state checked above.
        restoreState = new RestoreState(
            restoreState.disposition,
            checkpointId,
            restoreState.storageRevision,
            true
        );
    }

    /**
     * Clears the ready flag on the current checkpoint, both in the stored record (with a fresh
     * identity) and in restoreState. It applies only to the checkpoint restoreState already marks
     * ready, and the record must still be ready and belong to this owner.
     */
    void invalidateContinuationCheckpoint(String checkpointId) {
        require(ownerThread == Thread.currentThread(),
            "OVXN continuation checkpoint used from wrong thread");
        require(
            accepting && checkpointStorage != null,
            "OVXN continuation checkpoint host is stopped"
        );
        require(
            restoreState.continuationReady
                && checkpointId.equals(restoreState.checkpointId),
            "OVXN continuation checkpoint is not current"
        );
        String previousLatest = checkpointStorage.decodeString(
            LATEST_CHECKPOINT_KEY,
            null
        );
        require(previousLatest != null, "OVXN continuation checkpoint is missing");
        try {
            JSONObject record = readCheckpoint(checkpointId);
            require(
                record.getBoolean("continuationReady")
                    && recordMatchesCurrentOwner(record),
                "OVXN continuation checkpoint is stale"
            );
            record.put("continuationReady", false);
            record.put("identity", canonicalIdentity(record));
            require(
                checkpointStorage.encode(
                    LATEST_CHECKPOINT_KEY,
                    canonical(record, false)
                ),
                "OVXN continuation checkpoint invalidation failed"
            );
            checkpointStorage.sync();
        } catch (JSONException error) {
            throw new IllegalStateException(
                "OVXN continuation checkpoint is invalid",
                error
            );
        } catch (RuntimeException failure) {
            rollback(failure, () -> {
                require(
                    checkpointStorage.encode(
                        LATEST_CHECKPOINT_KEY,
                        previousLatest
                    ),
                    "OVXN continuation checkpoint rollback failed"
                );
                checkpointStorage.sync();
            });
            throw failure;
        }
        restoreState = new RestoreState(
            restoreState.disposition,
            checkpointId,
            restoreState.storageRevision,
            false
        );
    }

    /**
     * Attempts a full invalidation. If it fails while the host is still accepting, only the
     * in-memory ready flag is cleared and false is returned. If the host has stopped, including
     * when invalidation's own rollback failed, the failure is rethrown.
     */
    boolean quarantineContinuationCheckpoint(String checkpointId) {
        try {
            invalidateContinuationCheckpoint(checkpointId);
            return true;
        } catch (RuntimeException failure) {
            if (!accepting) throw failure;
            restoreState = new RestoreState(
                restoreState.disposition,
                restoreState.checkpointId,
                restoreState.storageRevision,
                false
            );
            return false;
        }
    }

    String admissionIdentity() {
        return admissionIdentity;
    }

    String pageRevisionIdentity() {
        return pageRevisionIdentity;
    }

    /**
     * Every request goes through here: thread and accepting checks, a payload of 1 to INPUT_LIMIT
     * bytes, text from OwnerSession.decode parsed as a JSON object, dispatch by command, then
     * canonical JSON encoding of the result.
     */
    byte[] call(int command, byte[] payload) throws JSONException {
        require(
            ownerThread == Thread.currentThread(),
            "OVXN capability host used from wrong thread"
        );
        require(accepting, "OVXN capability host is stopped");
        require(
            payload != null
                && payload.length > 0
                && payload.length <= INPUT_LIMIT,
            "OVXN capability host input is invalid"
        );
        JSONObject input = new JSONObject(OwnerSession.decode(payload));
        Object output;
        if (command == PERMISSION_ACQUIRE) {
            output = acquire(input);
        } else if (command == PERMISSION_RELEASE) {
            output = release(input);
        } else {
            if (command != PROVIDER_INVOKE)
                throw new IllegalStateException(
                    "OVXN capability host command is invalid"
                );
            output = invoke(input);
        }
        // Results are serialized canonically, so JSONObject.NULL becomes the 4-byte text "null"
        // and object keys come out sorted.
        byte[] encoded = canonical(output, false).getBytes(StandardCharsets.UTF_8);
        require(
            encoded.length > 0 && encoded.length <= INPUT_LIMIT,
            "OVXN capability host output is invalid"
        );
        return encoded;
    }

    /**
     * A lease request must match the current owner context. A permission outside the admitted set
     * returns {"token":null} instead of throwing, and an admitted one yields a fresh token such as
     * "lease:3".
     */
    private JSONObject acquire(JSONObject request) throws JSONException {
        exact(
            request,
            "appId",
            "ownerScopeId",
            "ownerGeneration",
            "pageRevisionIdentity",
            "permission"
        );
        assertContext(request);
        String permission = request.getString("permission");
        JSONObject response = new JSONObject();
        if (!permissions.contains(permission))
            return response.put("token", JSONObject.NULL);
        String token = "lease:" + ++leaseSequence;
        // leaseSequence only increases, so a clash here would mean the map was changed elsewhere.
        require(
            leases.put(token, permission) == null,
            "OVXN duplicate permission lease"
        );
        return response.put("token", token);
    }

    /**
     * Release carries only the token, with no owner context; an unknown or already released token
     * throws. Dropping it from usedLeases too keeps the two sets consistent.
     */
    private JSONObject release(JSONObject request) throws JSONException {
        exact(request, "token");
        String token = request.getString("token");
        require(
            leases.remove(token) != null,
            "OVXN permission lease is invalid"
        );
        usedLeases.remove(token);
        return new JSONObject().put("released", true);
    }

    /**
     * Order matters: shape, context and identity first, then the request budget, then replay
     * recording, then permission leases, and only then the provider.
     */
    private Object invoke(JSONObject request) throws JSONException {
        validateRequest(request);
        require(
            invokedRequests.size() < REQUEST_LIMIT,
            "OVXN capability request budget exhausted"
        );
        require(
            invokedRequests.add(request.getString("requestId")),
            "OVXN capability request was replayed"
        );
        String capability = request.getString("capability");
        // Permission leases are consumed before any provider runs, so a request without a matching
        // unused lease never reaches storage or the live host.
        consumePermissions(capability);
        String operation = request.getString("operation");
        JSONObject input = request.optJSONObject("input");
        if ("checkpoint".equals(capability)) {
            require(
                "create".equals(operation) && input != null,
                "OVXN checkpoint operation is invalid"
            );
            // Checkpoint input must be exactly {"reason": ...} with 1 to 256 characters.
            exact(input, "reason");
            String reason = bounded(
                input.getString("reason"),
                256,
                "checkpoint reason"
            );
            String requestId = request.getString("requestId");
            // Request ids cannot repeat within a host, so each checkpoint created here gets a
            // distinct id.
            String checkpointId = "mmkv:" + requestId;
            long revision = storageRevision();
            JSONArray entries = snapshotEntries();
            // Entries may take at most 4,194,304 − 4,096 = 4,190,208 bytes, leaving room for the
            // rest of the record under the full limit checked below, and be no more than
            // readCheckpoint takes back.
            require(
                entries.length() <= REQUEST_LIMIT && canonical(entries, false)
                        .getBytes(StandardCharsets.UTF_8).length
                    <= CHECKPOINT_LIMIT - 4 * 1024,
                "OVXN portable checkpoint is too large"
            );
            // Owner and artifact identities are stamped into the record so recovery and
            // markContinuationReady can tell whether it still belongs to the current owner; it
            // always starts not ready.
            JSONObject record = new JSONObject()
                .put("schemaVersion", "ovxn.android-portable-checkpoint/1")
                .put("checkpointId", checkpointId)
                .put("appId", appId)
                .put("appArtifactIdentity", appArtifactIdentity)
                .put("programArtifactIdentity", programArtifactIdentity)
                .put("ownerScopeId", ownerScopeId)
                .put("ownerGeneration", ownerGeneration)
                .put("pageRevisionIdentity", pageRevisionIdentity)
                .put("storageRevision", revision)
                .put("entries", entries)
                .put("requestId", requestId)
                .put("requestIdentity", request.getString("identity"))
                .put("reason", reason)
                .put("continuationReady", false);
            // The identity is added last because canonicalIdentity hashes every other field.
            record.put("identity", canonicalIdentity(record));
            // The existing record, or null when there is none, is what rollback must put back.
            String previousLatest = checkpointStorage.decodeString(
                LATEST_CHECKPOINT_KEY,
                null
            );
            String canonicalRecord = canonical(record, false);
            // The second size check covers the whole record, including identities, request data
            // and reason, against the full 4 MiB limit.
            require(
                canonicalRecord.getBytes(StandardCharsets.UTF_8).length
                    <= CHECKPOINT_LIMIT,
                "OVXN portable checkpoint is too large"
            );
            try {
                // Live storage is flushed before the checkpoint is written and synced, so the
                // checkpoint record does not reach disk ahead of the entries it describes.
                storage.sync();
                require(
                    checkpointStorage.encode(LATEST_CHECKPOINT_KEY, canonicalRecord),
                    "OVXN checkpoint write failed"
                );
                checkpointStorage.sync();
            } catch (RuntimeException failure) {
                // Undo either removes the pointer, when no checkpoint existed before, or restores
                // the previous record text.
                rollback(failure, () -> {
                    if (previousLatest == null) {
                        checkpointStorage.removeValueForKey(LATEST_CHECKPOINT_KEY);
                    } else {
                        require(
                            checkpointStorage.encode(
                                LATEST_CHECKPOINT_KEY,
                                previousLatest
                            ),
                            "OVXN checkpoint pointer rollback failed"
                        );
                    }
                    checkpointStorage.sync();
                });
                throw failure;
            }
            // The new checkpoint matches storage as of this revision, and it becomes pending so
            // takeContinuationCheckpoint can hand it out.
            restoreState = new RestoreState("matched", checkpointId, revision, false);
            pendingContinuationCheckpoint = restoreState;
            return new JSONObject().put("checkpointId", checkpointId);
        }
        // Live-resource requests are passed on whole, after validation and lease consumption, and
        // whatever the live host returns becomes the call's result.
        if ("audioPlayback".equals(capability)
            || "microphone".equals(capability)
            || "network".equals(capability)) {
            require(
                liveResourceHost != null,
                "OVXN live resource route is unavailable"
            );
            return liveResourceHost.invoke(request);
        }
        // Anything left must be localStorage with storage opened; the constructor opens storage
        // whenever localStorage is admitted.
        require(
            "localStorage".equals(capability) && storage != null,
            "OVXN local storage route is unavailable"
        );
        switch (operation) {
            // A missing key answers {"value":null} rather than an error.
            case "getItem" -> {
                String key = storageKey(input);
                String value = storage.decodeString(dataKey(key), null);
                return new JSONObject()
                    .put("value", value == null ? JSONObject.NULL : value);
            }
            case "setItem" -> {
                // Keys may be empty and up to 1,024 characters; values may be empty and up to
                // 1,048,576 characters.
                exact(input, "key", "value");
                String key = bounded(
                    input.getString("key"),
                    1024,
                    "storage key",
                    true
                );
                String value = bounded(
                    input.getString("value"),
                    1_048_576,
                    "storage value",
                    true
                );
                String previous = storage.decodeString(dataKey(key), null);
                // Writing the same value again is a no-op: no revision bump, and the checkpoint
                // state is left as it was.
                if (value.equals(previous)) return JSONObject.NULL;
                boolean added = previous == null;
                // Write order is value, then index (only for a new key), then revision, then the
                // in-memory checkpoint state; for example revision 5 becomes 6.
                long revision = storageRevision();
                try {
                    require(
                        storage.encode(dataKey(key), value),
                        "OVXN local storage write failed"
                    );
                    if (added) {
                        keys.add(key);
                        persistKeys();
                    }
                    writeStorageRevision(revision + 1);
                    recordStorageMutation(revision + 1);
                } catch (RuntimeException failure) {
                    // Undo mirrors the write: a new key is taken out of the list, the store and
                    // the index, while an existing key gets its previous value back; then the
                    // revision returns to its old number.
                    rollback(failure, () -> {
                        if (added) {
                            keys.remove(key);
                            storage.removeValueForKey(dataKey(key));
                            persistKeys();
                        } else {
                            require(
                                storage.encode(dataKey(key), previous),
                                "OVXN local storage rollback failed"
                            );
                        }
                        writeStorageRevision(revision);
                    });
                    throw failure;
                }
                return JSONObject.NULL;
            }
            // An absent key is a no-op with no revision change. For a present key, its list
            // position is kept so a rollback can reinsert it at the same index.
            case "removeItem" -> {
                String key = storageKey(input);
                int index = keys.indexOf(key);
                if (index >= 0) {
                    String previous = storage.decodeString(dataKey(key), null);
                    require(
                        previous != null,
                        "OVXN local storage value is missing"
                    );
                    long revision = storageRevision();
                    try {
                        storage.removeValueForKey(dataKey(key));
                        keys.remove(index);
                        persistKeys();
                        writeStorageRevision(revision + 1);
                        recordStorageMutation(revision + 1);
                    } catch (RuntimeException failure) {
                        rollback(failure, () -> {
                            keys.add(index, key);
                            require(
                                storage.encode(dataKey(key), previous),
                                "OVXN local storage rollback failed"
                            );
                            persistKeys();
                            writeStorageRevision(revision);
                        });
                        throw failure;
                    }
                }
                return JSONObject.NULL;
            }
            // Both length and clear take no input: the request's "input" field must be JSON null.
            case "length" -> {
                require(
                    request.isNull("input"),
                    "OVXN local storage length input is invalid"
                );
                return new JSONObject().put("value", keys.size());
            }
            case "clear" -> {
                require(
                    request.isNull("input"),
                    "OVXN local storage clear input is invalid"
                );
                // clearAtomically does nothing and keeps the revision when there are no keys.
                clearAtomically();
                return JSONObject.NULL;
            }
            case "key" -> {
                exact(input, "index");
                // The index must be a whole number from 0 to 2^53 − 1; any index at or past the
                // end returns null, and the int cast is reached only when the index is below
                // keys.size().
                long index = exactSafeInteger(input, "index");
                require(
                    index >= 0,
                    "OVXN local storage index is invalid"
                );
                return new JSONObject()
                    .put("value", index < keys.size() ? keys.get((int) index) : JSONObject.NULL);
            }
            default -> {
                throw new IllegalStateException("OVXN local storage operation is invalid");
            }
        }
    }

    /**
     * A request must have exactly these ten fields and this schema. Its context must match the
     * host, its requestId must be lowercase hex in 8-4-4-4-12 groups, its capability must be
     * admitted and its operation allowed for it. Its identity must equal the logical hash of the
     * rest of the request.
     */
    private void validateRequest(JSONObject request) throws JSONException {
        exact(
            request,
            "schemaVersion",
            "requestId",
            "appId",
            "ownerScopeId",
            "ownerGeneration",
            "pageRevisionIdentity",
            "capability",
            "operation",
            "input",
            "identity"
        );
        require(
            request.getString("schemaVersion")
                .equals("ovxn.capability-request/1"),
            "OVXN capability request schema mismatch"
        );
        assertContext(request);
        require(request.getString("requestId")
                .matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}"),
            "OVXN capability request id is invalid");
        String capability = request.getString("capability");
        require(
            capabilityPermissions.containsKey(capability),
            "OVXN capability route is not admitted"
        );
        String operation = request.getString("operation");
        // Operation table: audioPlayback and microphone allow open, start, stop; checkpoint allows
        // create; localStorage allows its six operations; network allows close, open, sendControl;
        // any other capability fails.
        boolean operationMatches = "audioPlayback".equals(capability)
            ? "open".equals(operation)
                || "start".equals(operation)
                || "stop".equals(operation)
            : "checkpoint".equals(capability)
                ? "create".equals(operation)
                : "localStorage".equals(capability)
                    ? "clear".equals(operation)
                        || "getItem".equals(operation)
                        || "key".equals(operation)
                        || "length".equals(operation)
                        || "removeItem".equals(operation)
                        || "setItem".equals(operation)
                    : "microphone".equals(capability)
                        ? "open".equals(operation)
                            || "start".equals(operation)
                            || "stop".equals(operation)
                        : "network".equals(capability)
                            && ("close".equals(operation)
                                || "open".equals(operation)
                                || "sendControl".equals(operation));
        require(
            operationMatches,
            "OVXN capability operation mismatch"
        );
        // logicalIdentity hashes canonical(request, true), which leaves out the identity field
        // itself, so the field is checked against a hash of everything else in the request.
        require(
            request.getString("identity").matches("capability-request:[a-f0-9]{16}")
                && request.getString("identity").equals(
                    logicalIdentity("capability-request", request)
                ),
            "OVXN capability request identity mismatch"
        );
    }

    /**
     * All four fields must match this host; a request from an older owner generation or page
     * revision is rejected as stale.
     */
    private void assertContext(JSONObject request) throws JSONException {
        require(
            request.getString("appId").equals(appId)
                && request.getString("ownerScopeId").equals(ownerScopeId)
                && exactInt(request, "ownerGeneration") == ownerGeneration
                && request.getString("pageRevisionIdentity").equals(pageRevisionIdentity),
            "OVXN capability owner context is stale"
        );
    }

    /**
     * For each required permission, one unused lease holding it is picked, in HashMap order.
     * Choices are gathered first and marked used only when all permissions are found, so a failed
     * check consumes no lease.
     */
    private void consumePermissions(String capability) {
        Set<String> selected = new HashSet<>();
        for (String permission : capabilityPermissions.get(capability)) {
            String found = null;
            for (Map.Entry<String, String> lease : leases.entrySet()) {
                if (lease.getValue().equals(permission)
                    && !usedLeases.contains(lease.getKey())) {
                    found = lease.getKey();
                    break;
                }
            }
            require(
                found != null,
                "OVXN capability permission lease is missing"
            );
            selected.add(found);
        }
        usedLeases.addAll(selected);
    }

    private String storageKey(JSONObject input) throws JSONException {
        exact(input, "key");
        return bounded(
            input.getString("key"),
            1024,
            "storage key",
            true
        );
    }

    /**
     * With no stored record, or one that fails readCheckpoint, the state is "none" at the live
     * revision and nothing is restored. A live revision above the record's gives "newer" and
     * leaves storage alone. A lower revision, or different entries, restores the record's entries
     * and revision and gives "restored"; otherwise "matched". For example, live 3 and record 5
     * restores and reports revision 5.
     */
    private RestoreState recoverPortableState() {
        long liveRevision = storageRevision();
        String encoded = checkpointStorage.decodeString(
            LATEST_CHECKPOINT_KEY,
            null
        );
        if (encoded == null) {
            return new RestoreState("none", null, liveRevision, false);
        }
        JSONObject record;
        try {
            // A bad record is ignored here, not fatal, so a damaged checkpoint leaves the host
            // working on live storage.
            record = readCheckpoint(null);
        } catch (RuntimeException error) {
            return new RestoreState("none", null, liveRevision, false);
        }
        try {
            String checkpointId = record.getString("checkpointId");
            long checkpointRevision = exactSafeInteger(record, "storageRevision");
            if (liveRevision > checkpointRevision) {
                return new RestoreState("newer", checkpointId, liveRevision, false);
            }
            String disposition = "matched";
            if (liveRevision < checkpointRevision
                || !sameEntries(record.getJSONArray("entries"))) {
                restoreEntries(
                    record.getJSONArray("entries"),
                    checkpointRevision
                );
                disposition = "restored";
                liveRevision = checkpointRevision;
            }
            // The ready flag survives only if the record was written for this exact owner scope,
            // generation, artifacts and page revision.
            boolean continuationReady = record.getBoolean("continuationReady")
                && recordMatchesCurrentOwner(record);
            return new RestoreState(
                disposition,
                checkpointId,
                liveRevision,
                continuationReady
            );
        } catch (JSONException error) {
            throw new IllegalStateException(
                "OVXN portable checkpoint is invalid",
                error
            );
        }
    }

    /**
     * Reads and fully validates the one stored record. The checks cover exactly 15 fields, schema,
     * an expected id when one is given, this app's id, a non-negative safe revision, a boolean
     * ready flag, and an identity equal to the recomputed hash. They also cover the other fields'
     * formats and every entry. Any failure, JSON errors included, becomes IllegalStateException.
     */
    private JSONObject readCheckpoint(String expectedCheckpointId) {
        try {
            String encoded = checkpointStorage.decodeString(
                LATEST_CHECKPOINT_KEY,
                null
            );
            require(
                encoded != null,
                "OVXN portable checkpoint is missing"
            );
            JSONObject record = new JSONObject(encoded);
            exact(
                record,
                "schemaVersion",
                "checkpointId",
                "appId",
                "appArtifactIdentity",
                "programArtifactIdentity",
                "ownerScopeId",
                "ownerGeneration",
                "pageRevisionIdentity",
                "storageRevision",
                "entries",
                "requestId",
                "requestIdentity",
                "reason",
                "continuationReady",
                "identity"
            );
            long revision = exactSafeInteger(record, "storageRevision");
            require(
                record.getString("schemaVersion")
                    .equals("ovxn.android-portable-checkpoint/1")
                    && (
                        expectedCheckpointId == null
                            || record.getString("checkpointId")
                                .equals(expectedCheckpointId)
                    )
                    && record.getString("appId").equals(appId)
                    && revision >= 0
                    && record.get("continuationReady") instanceof Boolean
                    && record.getString("identity")
                        .equals(canonicalIdentity(record)),
                "OVXN portable checkpoint is invalid"
            );
            hash(record.getString("appArtifactIdentity"), "checkpoint app artifact");
            hash(
                record.getString("programArtifactIdentity"),
                "checkpoint program artifact"
            );
            hash(
                record.getString("pageRevisionIdentity"),
                "checkpoint page revision"
            );
            bounded(record.getString("ownerScopeId"), 256, "checkpoint owner scope");
            exactInt(record, "ownerGeneration");
            bounded(record.getString("requestId"), 64, "checkpoint request id");
            bounded(record.getString("requestIdentity"), 128, "checkpoint request identity");
            bounded(record.getString("reason"), 256, "checkpoint reason");
            validateEntries(record.getJSONArray("entries"));
            return record;
        } catch (JSONException error) {
            throw new IllegalStateException(
                "OVXN portable checkpoint is invalid",
                error
            );
        }
    }

    /**
     * Builds the entry array in keys order; a key with no stored value throws, since keys and
     * stored data are expected to agree.
     */
    private JSONArray snapshotEntries() throws JSONException {
        JSONArray entries = new JSONArray();
        for (String key : keys) {
            String value = storage.decodeString(dataKey(key), null);
            require(
                value != null,
                "OVXN local storage value is missing"
            );
            entries.put(new JSONObject().put("key", key).put("value", value));
        }
        return entries;
    }

    /**
     * Compares canonical text, so the same entries in a different order count as different.
     */
    private boolean sameEntries(JSONArray expected) throws JSONException {
        return canonical(snapshotEntries(), false)
            .equals(canonical(expected, false));
    }

    /**
     * appId is not rechecked here because readCheckpoint already requires it to match.
     */
    private boolean recordMatchesCurrentOwner(JSONObject record)
        throws JSONException {
        return record.getString("appArtifactIdentity").equals(appArtifactIdentity)
            && record.getString("programArtifactIdentity")
                .equals(programArtifactIdentity)
            && record.getString("ownerScopeId").equals(ownerScopeId)
            && exactInt(record, "ownerGeneration") == ownerGeneration
            && record.getString("pageRevisionIdentity")
                .equals(pageRevisionIdentity);
    }

    /**
     * Caps the count at REQUEST_LIMIT, requires each entry to be exactly {key, value} within the
     * storage limits (empty strings allowed), and rejects a key seen twice.
     */
    private void validateEntries(JSONArray entries) throws JSONException {
        require(entries.length() <= REQUEST_LIMIT,
            "OVXN portable checkpoint is too large");
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < entries.length(); index += 1) {
            JSONObject entry = entries.getJSONObject(index);
            exact(entry, "key", "value");
            String key = bounded(
                entry.getString("key"),
                1024,
                "checkpoint key",
                true
            );
            bounded(
                entry.getString("value"),
                1_048_576,
                "checkpoint value",
                true
            );
            require(seen.add(key), "OVXN portable checkpoint has duplicate keys");
        }
    }

    /**
     * The current entries and revision are captured before anything changes. Then every data key
     * and the index are removed, the record's entries are written in order, and the index,
     * revision and sync follow. Any failure puts the captured state back.
     */
    private void restoreEntries(JSONArray entries, long revision)
        throws JSONException {
        validateEntries(entries);
        JSONArray previousEntries = snapshotEntries();
        long previousRevision = storageRevision();
        try {
            clear();
            for (int index = 0; index < entries.length(); index += 1) {
                JSONObject entry = entries.getJSONObject(index);
                String key = entry.getString("key");
                require(
                    storage.encode(
                        dataKey(key),
                        entry.getString("value")
                    ),
                    "OVXN portable checkpoint restore failed"
                );
                keys.add(key);
            }
            persistKeys();
            writeStorageRevision(revision);
            storage.sync();
        } catch (RuntimeException failure) {
            rollback(failure, () -> restoreEntriesUnchecked(
                previousEntries,
                previousRevision
            ));
            throw failure;
        }
    }

    /**
     * Same steps as restoreEntries without validateEntries, for the snapshot taken just before. A
     * failure here propagates into rollback, which stops the host.
     */
    private void restoreEntriesUnchecked(JSONArray entries, long revision) {
        try {
            clear();
            for (int index = 0; index < entries.length(); index += 1) {
                JSONObject entry = entries.getJSONObject(index);
                String key = entry.getString("key");
                require(
                    storage.encode(dataKey(key), entry.getString("value")),
                    "OVXN portable checkpoint rollback failed"
                );
                keys.add(key);
            }
            persistKeys();
            writeStorageRevision(revision);
            storage.sync();
        } catch (JSONException error) {
            throw new IllegalStateException(
                "OVXN portable checkpoint rollback is invalid",
                error
            );
        }
    }

    /**
     * The revision must stay within 0 to 2^53 − 1, the largest integer a double holds exactly, so
     * it round-trips through JSON as a safe integer.
     */
    private long storageRevision() {
        long revision = storage.decodeLong(STORAGE_REVISION_KEY, 0L);
        require(
            revision >= 0 && revision <= 9_007_199_254_740_991L,
            "OVXN local storage revision is invalid"
        );
        return revision;
    }

    /**
     * Both an out-of-range value and a false return from encode are reported as a failed write.
     */
    private void writeStorageRevision(long revision) {
        require(
            revision >= 0
                && revision <= 9_007_199_254_740_991L
                && storage.encode(STORAGE_REVISION_KEY, revision),
            "OVXN local storage revision write failed"
        );
    }

    /**
     * After a change, any existing checkpoint no longer describes storage, so the disposition
     * becomes "newer" ("none" if no checkpoint was ever seen) and the ready flag drops. Clearing
     * the pending slot stops a checkpoint from before the change being taken.
     */
    private void recordStorageMutation(long revision) {
        String previousId = restoreState.checkpointId;
        restoreState = new RestoreState(
            previousId == null ? "none" : "newer",
            previousId,
            revision,
            false
        );
        pendingContinuationCheckpoint = null;
    }

    /**
     * Rebuilds keys from the data actually stored. Every "d:" token must decode, or construction
     * fails. Index order is kept for tokens that still have data, stale or repeated index tokens
     * are skipped, and data missing from the index is appended in sorted token order. Example:
     * data tokens {A,B,C} with index [C,X,A] gives C, A, then B.
     */
    private void normalizeKeys() {
        Set<String> tokens = new TreeSet<>();
        String[] allKeys = storage.allKeys();
        if (allKeys != null) {
            for (String key : allKeys) {
                if (!key.startsWith(DATA_PREFIX)) continue;
                String token = key.substring(DATA_PREFIX.length());
                decodeKeyToken(token);
                tokens.add(token);
            }
        }
        String indexed = storage.decodeString(INDEX_KEY, null);
        if (indexed != null) {
            try {
                JSONArray order = new JSONArray(indexed);
                for (int index = 0; index < order.length(); index += 1) {
                    String token = order.getString(index);
                    String key = decodeKeyToken(token);
                    if (tokens.remove(token) && !keys.contains(key)) keys.add(key);
                }
            } catch (JSONException error) {
                throw new IllegalStateException("OVXN local storage index is invalid", error);
            }
        }
        for (String token : tokens) keys.add(decodeKeyToken(token));
        persistKeys();
    }

    /**
     * Every value is read before anything is removed, so a failure can rewrite the exact keys in
     * their old order with their old values and restore the old revision.
     */
    private void clearAtomically() {
        if (keys.isEmpty()) return;
        ArrayList<String> previousKeys = new ArrayList<>(keys);
        ArrayList<String> previousValues = new ArrayList<>();
        for (String key : previousKeys) {
            String value = storage.decodeString(dataKey(key), null);
            require(
                value != null,
                "OVXN local storage value is missing"
            );
            previousValues.add(value);
        }
        long previousRevision = storageRevision();
        try {
            clear();
            writeStorageRevision(previousRevision + 1);
            recordStorageMutation(previousRevision + 1);
        } catch (RuntimeException failure) {
            rollback(failure, () -> {
                keys.clear();
                keys.addAll(previousKeys);
                for (int index = 0; index < previousKeys.size(); index += 1) {
                    require(
                        storage.encode(
                            dataKey(previousKeys.get(index)),
                            previousValues.get(index)
                        ),
                        "OVXN local storage rollback failed"
                    );
                }
                persistKeys();
                writeStorageRevision(previousRevision);
            });
            throw failure;
        }
    }

    /**
     * Removes every "d:" entry found in the store, including any not listed in keys, plus the
     * index; the revision is left for the caller to set.
     */
    private void clear() {
        String[] allKeys = storage.allKeys();
        if (allKeys != null) {
            for (String key : allKeys)
                if (key.startsWith(DATA_PREFIX)) storage.removeValueForKey(key);
        }
        keys.clear();
        storage.removeValueForKey(INDEX_KEY);
    }

    /**
     * An empty key list removes the index key rather than storing an empty array.
     */
    private void persistKeys() {
        if (keys.isEmpty()) {
            storage.removeValueForKey(INDEX_KEY);
            return;
        }
        JSONArray index = new JSONArray();
        for (String key : keys) index.put(keyToken(key));
        require(storage.encode(INDEX_KEY, index.toString()), "OVXN local storage index write failed");
    }

    /**
     * Runs the undo step; if it throws, the host stops accepting and the undo failure is attached
     * to the original failure, which each caller then rethrows.
     */
    private void rollback(RuntimeException failure, Runnable operation) {
        try {
            operation.run();
        } catch (RuntimeException rollbackFailure) {
            accepting = false;
            failure.addSuppressed(rollbackFailure);
        }
    }

    private static String dataKey(String key) {
        return DATA_PREFIX + keyToken(key);
    }

    // Encodes each UTF-16 unit as two big-endian bytes, then URL-safe Base64.
    private static String keyToken(String key) {
        // Example: key "a" (0x0061) becomes bytes 00 61 and token "AGE"; the token is
        // case-sensitive and contains only URL-safe characters.
        byte[] bytes = new byte[key.length() * 2];
        for (int index = 0; index < key.length(); index += 1) {
            char value = key.charAt(index);
            bytes[index * 2] = (byte) (value >>> 8);
            bytes[index * 2 + 1] = (byte) value;
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Odd byte counts fail, and so does any token that does not re-encode to itself, such as a
     * padded "AGE=", so each key has exactly one token. Base64 errors surface as
     * IllegalStateException.
     */
    private static String decodeKeyToken(String token) {
        try {
            byte[] bytes = Base64.decode(token, Base64.URL_SAFE | Base64.NO_WRAP);
            require(bytes.length % 2 == 0, "OVXN local storage data key is invalid");
            char[] characters = new char[bytes.length / 2];
            for (int index = 0; index < characters.length; index += 1)
                characters[index] = (char) ((bytes[index * 2] & 0xff) << 8 | bytes[index * 2 + 1] & 0xff);
            String key = new String(characters);
            require(keyToken(key).equals(token), "OVXN local storage data key is invalid");
            return key;
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("OVXN local storage data key is invalid", error);
        }
    }

    @Override
    public void close() {
        // A second close returns before the thread check. After that the host accepts nothing
        // more, and leases are cleared even when leaked ones are reported.
        if (closed) return;
        require(
            ownerThread == Thread.currentThread(),
            "OVXN capability host closed from wrong thread"
        );
        accepting = false;
        closed = true;
        // Leaked leases make close throw, but only after both stores are synced and the lease
        // released; the first failure is thrown with later ones suppressed.
        RuntimeException failure = leases.isEmpty()
            ? null
            : new IllegalStateException("OVXN capability permission lease leaked");
        leases.clear();
        usedLeases.clear();
        if (storage != null) {
            try {
                storage.sync();
            } catch (RuntimeException error) {
                failure = failure == null ? error : failure;
                if (failure != error) failure.addSuppressed(error);
            }
        }
        if (checkpointStorage != null) {
            try {
                checkpointStorage.sync();
            } catch (RuntimeException error) {
                if (failure == null) failure = error;
                else failure.addSuppressed(error);
            }
        }
        if (storageLease != null) {
            try {
                storageLease.close();
            } catch (RuntimeException error) {
                if (failure == null) failure = error;
                else failure.addSuppressed(error);
            }
        }
        if (failure != null) throw failure;
    }

    /**
     * Only an Integer passes, so a value outside int range (parsed as Long) or a decimal such as
     * 3.0 is rejected.
     */
    private static int exactInt(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        require(value instanceof Integer, "OVXN integer is invalid: " + key);
        return (Integer) value;
    }

    /**
     * Accepts Integer or Long, limited to ±(2^53 − 1) so the value survives round trips through
     * JSON numbers held as doubles.
     */
    private static long exactSafeInteger(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        long result;
        if (value instanceof Integer number) result = number;
        else if (value instanceof Long number) result = number;
        else throw new IllegalStateException("OVXN integer is invalid: " + key);
        require(
            result >= -9_007_199_254_740_991L
                && result <= 9_007_199_254_740_991L,
            "OVXN safe integer is invalid: " + key
        );
        return result;
    }

    /**
     * Yields 64 lowercase hex digits of SHA-256 over the canonical UTF-8 text with only the
     * top-level "identity" field left out.
     */
    static String canonicalIdentity(JSONObject value) throws JSONException {
        return sha256(canonical(value, true).getBytes(StandardCharsets.UTF_8));
    }

    // 64-bit FNV-1a over the UTF-16 units of the canonical form.
    static String logicalIdentity(String domain, JSONObject value)
        throws JSONException {
        String canonical = canonical(value, true);
        long hash = 0xcbf2_9ce4_8422_2325L;
        long prime = 1_099_511_628_211L;
        for (int index = 0; index < canonical.length(); index += 1) {
            // Each step mixes in one 16-bit char, not a byte, so non-ASCII text hashes differently
            // from a UTF-8 byte-wise FNV.
            hash ^= canonical.charAt(index);
            hash *= prime;
        }
        String text = Long.toHexString(hash);
        // Zero-pads the hex to 16 digits: a 3-digit result such as "abc" gets 13 leading zeros.
        return domain + ":" + "0000000000000000".substring(text.length()) + text;
    }

    /**
     * Canonical JSON: object names sorted by String order with no whitespace, integers and
     * booleans printed plainly, and finite floating values printed with zero (including −0.0) as
     * "0". Other value types throw. replaceIdentity drops "identity" only from the outermost
     * object, because every nested call passes false.
     */
    static String canonical(Object value, boolean replaceIdentity) throws JSONException {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String text) return quote(text);
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long)
            return value.toString();
        if (value instanceof Float || value instanceof Double) {
            double number = ((Number) value).doubleValue();
            require(Double.isFinite(number), "OVXN canonical JSON number is invalid");
            return number == 0 ? "0" : JSONObject.numberToString((Number) value);
        }
        if (value instanceof JSONArray array) {
            StringBuilder output = new StringBuilder("[");
            for (int index = 0; index < array.length(); index += 1) {
                if (index > 0) output.append(',');
                output.append(canonical(array.get(index), false));
            }
            return output.append(']').toString();
        }
        if (!(value instanceof JSONObject object))
            throw new IllegalStateException("OVXN canonical JSON value is invalid");
        ArrayList<String> names = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String name = iterator.next();
            if (!replaceIdentity || !name.equals("identity")) names.add(name);
        }
        Collections.sort(names);
        StringBuilder output = new StringBuilder("{");
        for (int index = 0; index < names.size(); index += 1) {
            if (index > 0) output.append(',');
            String name = names.get(index);
            output.append(quote(name)).append(':').append(canonical(object.get(name), false));
        }
        return output.append('}').toString();
    }

    private static String bounded(String value, int limit, String label) {
        return bounded(value, limit, label, false);
    }

    private static String bounded(
        String value,
        int limit,
        String label,
        boolean allowEmpty
    ) {
        // Limits count UTF-16 chars, not bytes; null always fails, and an empty string passes only
        // when allowEmpty is set.
        require(
            value != null
                && (allowEmpty || !value.isEmpty())
                && value.length() <= limit,
            "OVXN " + label + " is invalid"
        );
        return value;
    }

    private static String hash(String value, String label) {
        // Accepts exactly 64 lowercase hex digits, the form sha256 produces; uppercase or any
        // other length fails.
        require(
            value != null && value.matches("[a-f0-9]{64}"),
            "OVXN " + label + " identity is invalid"
        );
        return value;
    }

    /**
     * Formats the 32-byte digest as lowercase hex through the HEX table, two characters per byte.
     */
    private static String sha256(byte[] value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
            char[] output = new char[64];
            for (int index = 0; index < digest.length; index += 1) {
                int octet = digest[index] & 0xff;
                output[index * 2] = HEX[octet >>> 4];
                output[index * 2 + 1] = HEX[octet & 15];
            }
            return new String(output);
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    private static String quote(String value) {
        StringBuilder output = new StringBuilder(value.length() + 2).append('"');
        for (int index = 0; index < value.length(); index += 1) {
            char character = value.charAt(index);
            switch (character) {
                case '\\' -> output.append("\\\\");
                case '"' -> output.append("\\\"");
                case '\b' -> output.append("\\b");
                case '\f' -> output.append("\\f");
                case '\n' -> output.append("\\n");
                case '\r' -> output.append("\\r");
                case '\t' -> output.append("\\t");
                default -> {
                    boolean invalidSurrogate = (Character.isHighSurrogate(character)
                            && (index + 1 == value.length()
                                || !Character.isLowSurrogate(value.charAt(index + 1))))
                        || (Character.isLowSurrogate(character)
                            && (index == 0
                                || !Character.isHighSurrogate(value.charAt(index - 1))));
                    if (character < 0x20 || invalidSurrogate) {
                        output.append("\\u").append(HEX[character >>> 12 & 15])
                            .append(HEX[character >>> 8 & 15])
                            .append(HEX[character >>> 4 & 15])
                            .append(HEX[character & 15]);
                    } else {
                        output.append(character);
                    }
                }
            }
        }
        return output.append('"').toString();
    }

    /**
     * Requiring the field count to equal the name count and every name to be present means the
     * object has exactly these fields and no others.
     */
    private static void exact(JSONObject object, String... names) {
        require(
            object.length() == names.length,
            "OVXN JSON object shape is invalid"
        );
        for (String name : names)
            require(
                object.has(name),
                "OVXN JSON field is missing: " + name
            );
    }

    /**
     * Scans every route to the end, so a name listed twice is caught even when the first match
     * would do.
     */
    private static JSONObject findCapability(JSONArray routes, String name)
        throws JSONException {
        JSONObject found = null;
        for (int index = 0; index < routes.length(); index += 1) {
            JSONObject route = routes.getJSONObject(index);
            if (!route.getString("name").equals(name)) continue;
            require(
                found == null,
                "OVXN duplicate capability authority route"
            );
            found = route;
        }
        require(
            found != null,
            "OVXN capability route is not supported"
        );
        return found;
    }

    /**
     * Order-sensitive, element-by-element equality.
     */
    private static boolean sameStrings(JSONArray first, JSONArray second)
        throws JSONException {
        if (first.length() != second.length()) return false;
        for (int index = 0; index < first.length(); index += 1) {
            if (!first.getString(index).equals(second.getString(index))) return false;
        }
        return true;
    }

    /**
     * Every validation failure in this file is reported as IllegalStateException with its message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Produced by verifyOwnerMetadata; programArtifactIdentity holds the metadata's top-level
     * identity, and admissionPlan keeps the parsed admission object for create() to read routes
     * from.
     */
    static final class OwnerMetadata {
        final String appId;
        final String appArtifactIdentity;
        final String programArtifactIdentity;
        final String admissionIdentity;
        final String pageRevisionIdentity;
        final JSONObject admissionPlan;

        OwnerMetadata(
            String appId,
            String appArtifactIdentity,
            String programArtifactIdentity,
            String admissionIdentity,
            String pageRevisionIdentity,
            JSONObject admissionPlan
        ) {
            this.appId = appId;
            this.appArtifactIdentity = appArtifactIdentity;
            this.programArtifactIdentity = programArtifactIdentity;
            this.admissionIdentity = admissionIdentity;
            this.pageRevisionIdentity = pageRevisionIdentity;
            this.admissionPlan = admissionPlan;
        }
    }

    /**
     * Disposition is "none", "matched", "restored" or "newer", as assigned in this file;
     * checkpointId is null when no checkpoint is known, and continuationReady says whether a
     * matching checkpoint may be continued from.
     */
    static final class RestoreState {
        final String disposition;
        final String checkpointId;
        final long storageRevision;
        final boolean continuationReady;

        RestoreState(
            String disposition,
            String checkpointId,
            long storageRevision,
            boolean continuationReady
        ) {
            this.disposition = disposition;
            this.checkpointId = checkpointId;
            this.storageRevision = storageRevision;
            this.continuationReady = continuationReady;
        }
    }

    /**
     * Closes both stores even when the first fails, throwing the first failure with the second
     * suppressed.
     */
    private static final class StoragePair implements AutoCloseable {
        final MMKV storage;
        final MMKV checkpoints;

        StoragePair(MMKV storage, MMKV checkpoints) {
            this.storage = storage;
            this.checkpoints = checkpoints;
        }

        @Override
        public void close() {
            RuntimeException failure = null;
            try {
                storage.sync();
                storage.close();
            } catch (RuntimeException error) {
                failure = error;
            }
            try {
                checkpoints.sync();
                checkpoints.close();
            } catch (RuntimeException error) {
                if (failure == null) failure = error;
                else failure.addSuppressed(error);
            }
            if (failure != null) throw failure;
        }
    }
}
