/*
 * Simulates a remote sync service and keeps local drafts. Each public action method only formats
 * an action string and passes it to simulateAsync, which later creates a receipt on the main
 * thread, stores it in the receipt history, then calls the callback. Drafts and receipts both live
 * in MMKVStore as Gson JSON under the constants below. Receipt history is read, changed and
 * written back as a whole on every receipt.
 */
package com.lornera.petmemo.data.mock

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.util.MMKVStore
import java.util.UUID
import kotlin.random.Random

object FyMockSyncClient {

    private const val KEY_DRAFT_PREFIX = "fy_mock_draft_"
    private const val KEY_RECEIPTS = "fy_mock_sync_receipts"
    private const val MAX_RECEIPTS = 20

    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    fun publishBounty(bountyId: String, title: String, onComplete: (FySyncReceipt) -> Unit) {
        simulateAsync("PUBLISH_BOUNTY:$bountyId:$title", onComplete)
    }

    fun claimBounty(bountyId: String, memberId: String, onComplete: (FySyncReceipt) -> Unit) {
        simulateAsync("CLAIM_BOUNTY:$bountyId:$memberId", onComplete)
    }

    fun submitBountyFeedback(bountyId: String, onComplete: (FySyncReceipt) -> Unit) {
        simulateAsync("SUBMIT_BOUNTY:$bountyId", onComplete)
    }

    fun acceptBounty(bountyId: String, onComplete: (FySyncReceipt) -> Unit) {
        simulateAsync("ACCEPT_BOUNTY:$bountyId", onComplete)
    }

    fun compileMemoryBook(bookId: String, itemCount: Int, onComplete: (FySyncReceipt) -> Unit) {
        simulateAsync("COMPILE_MEMORY_BOOK:$bookId($itemCount)", onComplete)
    }

    fun syncDiaryAnnotation(noteId: String, onComplete: (FySyncReceipt) -> Unit) {
        simulateAsync("SYNC_ANNOTATION:$noteId", onComplete)
    }

    fun syncRotationSwap(taskId: String, newMemberId: String, onComplete: (FySyncReceipt) -> Unit) {
        simulateAsync("SWAP_ROTATION:$taskId->$newMemberId", onComplete)
    }

    // Fakes a server round trip: answers on the main thread after a random delay.
    private fun simulateAsync(action: String, onComplete: (FySyncReceipt) -> Unit) {
        // The upper bound is exclusive, so the delay is 250 to 400 ms. The same value is reported
        // as latencyMs.
        val delay = Random.nextLong(250, 401)
        mainHandler.postDelayed({
            // syncId is the first 8 characters of a random UUID, uppercased.
            val receipt = FySyncReceipt(
                syncId = "FY-${UUID.randomUUID().toString().take(8).uppercase()}",
                timestamp = System.currentTimeMillis(),
                status = "SYNCED_OFFLINE_OK",
                action = action,
                latencyMs = delay
            )
            // Recording before the callback means recentReceipts called inside onComplete already
            // includes this receipt.
            recordReceipt(receipt)
            onComplete(receipt)
        }, delay)
    }

    fun saveDraft(draftKey: String, payload: Any) {
        // The payload is serialized on its own and embedded as a string. The stored value is JSON
        // containing escaped JSON, so loadDraft decodes it twice.
        val json = gson.toJson(payload)
        val snapshot = FyDraftSnapshot(key = draftKey, payloadJson = json, savedAt = System.currentTimeMillis())
        MMKVStore.putString(KEY_DRAFT_PREFIX + draftKey, gson.toJson(snapshot))
    }

    fun <T> loadDraft(draftKey: String, clazz: Class<T>): Pair<T, Long>? {
        val raw = MMKVStore.getString(KEY_DRAFT_PREFIX + draftKey, "")
        if (raw.isBlank()) return null
        // A corrupt snapshot returns null instead of throwing. The bad entry stays stored.
        val snapshot = runCatching { gson.fromJson(raw, FyDraftSnapshot::class.java) }.getOrNull() ?: return null
        // A payload that doesn't parse as clazz, or that decodes to null, also gives null.
        val value = runCatching { gson.fromJson(snapshot.payloadJson, clazz) }.getOrNull() ?: return null
        return value to snapshot.savedAt
    }

    /**
     * This checks only that the value is non-blank, so it can return true while loadDraft returns
     * null for unparsable data.
     */
    fun hasDraft(draftKey: String): Boolean =
        MMKVStore.getString(KEY_DRAFT_PREFIX + draftKey, "").isNotBlank()

    fun clearDraft(draftKey: String) {
        MMKVStore.remove(KEY_DRAFT_PREFIX + draftKey)
    }

    fun recentReceipts(): List<FySyncReceipt> {
        val raw = MMKVStore.getString(KEY_RECEIPTS, "")
        if (raw.isBlank()) return emptyList()
        // The TypeToken keeps the list's element type, which plain Class objects lose to erasure.
        val type = object : TypeToken<List<FySyncReceipt>>() {}.type
        // A parse failure yields an empty list, so the next recordReceipt overwrites the corrupt
        // history with one entry.
        return runCatching<List<FySyncReceipt>?> { gson.fromJson(raw, type) }.getOrNull() ?: emptyList()
    }

    // Newest first, capped at MAX_RECEIPTS entries.
    private fun recordReceipt(receipt: FySyncReceipt) {
        val list = recentReceipts().toMutableList()
        list.add(0, receipt)
        // For example, 20 stored receipts plus the new one gives 21. subList keeps indices 0 to
        // 19, so the oldest receipt is dropped.
        val trimmed = if (list.size > MAX_RECEIPTS) list.subList(0, MAX_RECEIPTS) else list
        MMKVStore.putString(KEY_RECEIPTS, gson.toJson(trimmed))
    }
}
