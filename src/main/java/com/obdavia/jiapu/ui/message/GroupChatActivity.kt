/*
 * Runs one group's chat screen. It loads recent history over REST, then appends live messages from
 * a ChatWebSocketManager listener as inflated bubble views in a LinearLayout. Socket messages that
 * arrive while history is still loading are queued and replayed afterwards, and lastMessageId, the
 * highest server id seen, keeps a message from being drawn twice. Outgoing text, image, video and
 * voice messages are drawn at once under a negative temporary id and tracked by a random
 * clientMsgId until the socket ack supplies the server id. Each bubble's tag holds a
 * ChatMessageMeta that the long-press menu, revoke, delete, forward and reply read back.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityGroupChatBinding
import com.obdavia.jiapu.network.ChatWebSocketManager
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.PhotoPreviewActivity
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.SurnameAvatar
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.VideoUploadHelper
import com.obdavia.jiapu.util.VoicePlayedStore
import com.obdavia.jiapu.util.VoicePlayer
import com.obdavia.jiapu.util.VoiceRecorder
import com.obdavia.jiapu.util.VoiceWave
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import java.io.File
import java.util.Calendar
import java.util.Random
import java.util.UUID
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Needs a "groupId" Long extra and takes an optional "title" extra, which stays the title until
 * loadGroupDetail returns the group's name. onCreate shows a toast and finishes when the id is not
 * positive.
 */
class GroupChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGroupChatBinding
    private lateinit var session: SessionManager
    private lateinit var emojiHelper: EmojiPanelHelper

    /**
     * Id of the open group, read from the intent. Socket events whose groupId differs are ignored,
     * and while the screen is resumed the id is published to CurrentGroupTracker.
     */
    private var groupId: Long = 0
    private var groupTitle: String = ""
    private var myName: String = ""
    /**
     * Time in ms of the last rendered message. addMessageView adds a time divider when the next
     * message is more than five minutes later. Starting at 0 means the first message drawn always
     * gets a divider.
     */
    private var lastMessageTime: Long = 0

    /**
     * Filled in later by loadMyAvatar's response. Own bubbles drawn before that response arrives
     * fall back to the surname avatar.
     */
    private var myAvatar: String = ""

    /**
     * Also filled by loadMyAvatar. addMessageView prefers it over the sender fields for the letter
     * avatar on own bubbles.
     */
    private var mySurname: String = ""

    /**
     * Reply target set by startReply, sent with the next text message and then cleared by
     * sendMessage. An id of 0 means no reply is pending.
     */
    private var replyingToId: Long = 0
    private var replyingToName: String = ""
    private var replyingToContent: String = ""

    /**
     * Owner id from loadGroupDetail. It stays 0 until that response arrives.
     */
    private var groupOwnerId: Long = 0

    /**
     * Highest server id seen from history, live messages or acks. onMessage drops socket messages
     * at or below it, and flushPendingMessages skips queued messages at or below it.
     */
    private var lastMessageId: Long = 0
    /**
     * Stays false while loadHistory's request is in flight, so onMessage queues into
     * pendingMessages instead of drawing. flushPendingMessages sets it back to true.
     */
    private var historyLoaded = false
    /**
     * Live messages held as plain maps until history is drawn. Values are stored as Long, Int,
     * Boolean or String, and flushPendingMessages casts them back to the same types.
     */
    private val pendingMessages = mutableListOf<Map<String, Any?>>()

    /**
     * Maps clientMsgId to (server id or 0 until acked, negative temporary id, bubble view). onAck
     * fills in the first slot. waitServerIdAndRevoke searches by the second slot to find the
     * server id of a message that is still in flight.
     */
    private val pendingSendMap = mutableMapOf<String, Triple<Long, Long, View>>()

    /**
     * Hold-to-talk state. voiceRecorder is non-null only between a successful start and
     * finishVoiceRecord. voiceDownY is the raw Y of the press, and voiceCancelling tracks whether
     * the finger is dragged far enough up to cancel.
     */
    private var voiceRecorder: VoiceRecorder? = null
    private var voiceOverlay: View? = null
    private var voiceTickHandler: Handler? = null
    private var voiceDownY = 0f
    private var voiceCancelling = false
    /**
     * Upward drag, in dp, that switches recording into cancel mode. At density 3 this is 180 px.
     */
    private val CANCEL_DISTANCE_DP = 60
    /**
     * Once the message list holds more than 500 children, up to 50 of the oldest are removed per
     * added message. Time dividers count as children too.
     */
    private val maxRenderedMessages = 500
    private val pruneBatchSize = 50

    /**
     * Blessing text keyed by red packet id. The send dialog's callback fills it, and so does any
     * bubble drawn with a blessing. A later bubble for the same packet that arrives without a
     * blessing reads it from here.
     */
    private val redPacketBlessingMap = mutableMapOf<Long, String>()

    /**
     * Gallery pickers. A null uri means the user backed out, and then nothing is uploaded.
     */
    private val imagePickLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? -> uri?.let { uploadAndSendImage(it) } }

    private val videoPickLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? -> uri?.let { uploadAndSendVideo(it) } }

    /**
     * Set by openPhotoCamera or openVideoCapture just before the capture intent is launched. The
     * result callbacks read and null them, so each capture is handled once.
     */
    private var groupCameraUri: Uri? = null
    private var groupCameraFile: File? = null
    private var groupVideoUri: Uri? = null
    private var groupVideoFile: File? = null

    /**
     * Camera permission requests. When permission is granted, the capture that asked for it
     * continues; otherwise a toast explains why nothing happened.
     */
    private val photoPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) openPhotoCamera() else toast("没有相机权限，无法拍照") }
    private val videoPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) openVideoCapture() else toast("没有相机权限，无法录像") }

    /**
     * Handles the camera's result. It prefers the file written through EXTRA_OUTPUT and otherwise
     * uses a uri returned in the result intent.
     */
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = groupCameraUri
        val file = groupCameraFile
        groupCameraUri = null
        groupCameraFile = null
        // On cancel or failure the temp file created for EXTRA_OUTPUT is deleted so it doesn't
        // stay in the cache directory.
        if (result.resultCode != Activity.RESULT_OK) {
            file?.delete()
            toast("")
            return@registerForActivityResult
        }
        // RESULT_OK alone doesn't prove the output was written, so the file must exist and be
        // non-empty before its FileProvider uri is uploaded.
        if (uri != null && file != null && file.exists() && file.length() > 0) {
            uploadAndSendImage(uri)
        } else {
            // Fallback path: the unused temp file is removed and the data uri from the result
            // intent, if present, is uploaded instead.
            val fallback = result.data?.data
            file?.delete()
            if (fallback != null) uploadAndSendImage(fallback) else toast("")
        }
    }
    /**
     * Same flow as takePictureLauncher, for recorded video, ending in uploadAndSendVideo.
     */
    private val captureVideoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = groupVideoUri
        val file = groupVideoFile
        groupVideoUri = null
        groupVideoFile = null
        if (result.resultCode != Activity.RESULT_OK) {
            file?.delete()
            toast("")
            return@registerForActivityResult
        }
        if (uri != null && file != null && file.exists() && file.length() > 0) {
            uploadAndSendVideo(uri)
        } else {
            val fallback = result.data?.data
            file?.delete()
            if (fallback != null) uploadAndSendVideo(fallback) else toast("")
        }
    }

    /**
     * Called from onResume, so the title, member count, owner and announcement refresh each time
     * the screen returns, for example from GroupInfoActivity. Failures are ignored and the
     * previous values stay.
     */
    private fun loadGroupDetail() {
        RetrofitClient.api.groupDetail(groupId, session.userId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // The body is an untyped map. Numbers are compared as 200.0 and cast from Double,
                // so a code that isn't a Double 200.0 is treated as an error and ignored.
                val root = response.body() as? Map<Any, Any> ?: return
                if (root["code"] == 200.0) {
                    val data = root["data"] as? Map<String, Any?> ?: return
                    // groupOwnerId is only stored here; it has no other reader in this class.
                    groupOwnerId = (data["ownerId"] as? Double)?.toLong() ?: 0L
                    val name = data["name"] as? String ?: ""
                    if (name.isNotEmpty()) groupTitle = name
                    val memberCount = (data["memberCount"] as? Double)?.toInt() ?: 0
                    // View updates are wrapped in runOnUiThread, so they run on the main thread
                    // whichever thread delivers the callback.
                    runOnUiThread {
                        // With members the title reads as name plus count in parentheses, e.g. 12
                        // members gives "name(12)". With a count of 0 or a missing count only the
                        // name is shown.
                        binding.tvTitle.text = if (memberCount > 0) "$groupTitle($memberCount)" else groupTitle
                        applyAnnouncement(data["announcement"] as? String ?: "")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * Shows the announcement banner unless the text is empty or equals the text the user last
     * closed for this group. A changed announcement therefore appears again after being closed.
     */
    private fun applyAnnouncement(text: String) {
        if (text.isEmpty()) {
            binding.llAnnouncement.visibility = View.GONE
            return
        }
        // The closed text is kept in the "group_announcement" preferences under the key "group_"
        // plus the group id, and it is written by the close button in onCreate.
        val dismissedPrefs = getSharedPreferences("group_announcement", MODE_PRIVATE)
        val dismissedText = dismissedPrefs.getString("group_$groupId", "") ?: ""
        if (text != dismissedText) {
            binding.llAnnouncement.visibility = View.VISIBLE
            binding.tvAnnouncementBanner.text = "$text"
        } else {
            binding.llAnnouncement.visibility = View.GONE
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy. Each event kind is filtered to chatType
     * "group" and this groupId before it touches the views.
     */
    private val wsListener = object : ChatWebSocketManager.Listener {
        override fun onMessage(obj: JSONObject) {
            // A finished red packet greys out every visible bubble carrying that packet id.
            if (obj.optString("type") == "red_packet_finished") {
                if (obj.optString("chatType") != "group" || obj.optLong("groupId") != groupId) return
                val packetId = obj.optLong("packetId")
                runOnUiThread { markRedPacketFinished(packetId, true) }
                return
            }
            // A revoke event replaces the matching bubble with the revoke notice; markRevoked
            // finds the bubble by server id.
            if (obj.optString("type") == "revoke") {
                if (obj.optString("chatType") != "group" || obj.optLong("groupId") != groupId) return
                val serverId = obj.optLong("serverId")
                runOnUiThread { markRevoked(serverId) }
                return
            }
            if (obj.optString("chatType") != "group" || obj.optLong("groupId") != groupId) return
            val serverId = obj.optLong("serverId")
            // Drops anything already drawn or acked. For example, with lastMessageId at 120, an
            // event with serverId 120 or 115 is ignored.
            if (serverId <= lastMessageId) return
            val content = obj.optString("content")
            val fromUserId = obj.optLong("fromUserId")
            val fromName = obj.optString("fromName")
            val fromSurname = obj.optString("fromSurname").ifEmpty { fromName.take(1) }
            val fromAvatar = obj.optString("fromAvatar")
            val contentType = obj.optInt("contentType", 1)
            val replyToName = obj.optString("replyToName")
            val replyToContent = obj.optString("replyToContent")
            val blessing = obj.optString("blessing")
            val isMine = fromUserId == session.userId
            // Until history is drawn, events are only queued, so they can't land above or between
            // the history rows. flushPendingMessages replays them afterwards.
            if (!historyLoaded) {
                pendingMessages.add(mutableMapOf(
                    "serverId" to serverId,
                    "content" to content,
                    "isMine" to isMine,
                    "fromName" to fromName,
                    "fromAvatar" to fromAvatar,
                    "contentType" to contentType,
                    "fromUserId" to fromUserId,
                    "replyToName" to replyToName,
                    "replyToContent" to replyToContent,
                    "blessing" to blessing
                ))
            } else {
                runOnUiThread {
                    // The socket payload's own time isn't read, so live messages are stamped with
                    // the device's current time, and the five-minute divider uses that time too.
                    addMessageView(serverId, content, isMine, fromName, System.currentTimeMillis(), fromAvatar, contentType, fromUserId, replyToName, replyToContent, blessing)
                    lastMessageId = serverId
                    // Every drawn live message also reports the group as read on the server.
                    markGroupRead()
                }
            }
        }
        override fun onNotice(notice: JSONObject) { super.onNotice(notice) }
        // Receives the server's confirmation of a message this device sent.
        override fun onAck(obj: JSONObject) {
            val serverId = obj.optLong("serverId")
            // Raising lastMessageId here makes onMessage drop a later socket message with the same
            // id, so the bubble already drawn for this send is not duplicated.
            if (serverId > lastMessageId) lastMessageId = serverId
            val clientMsgId = obj.optString("clientMsgId")
            if (clientMsgId.isEmpty()) return
            // Acks without a clientMsgId, or for ids this screen didn't send, are ignored.
            val entry = pendingSendMap[clientMsgId] ?: return
            runOnUiThread {
                val view = entry.third
                val meta = view.tag as? ChatMessageMeta
                // The bubble's tag gets a copy carrying the server id, so revoke, delete and reply
                // on that bubble use the real id. A tag that already has an id, or was cleared by
                // pruning, is left alone.
                if (meta != null && meta.serverId <= 0) {
                    view.tag = meta.copy(serverId = serverId)
                }
                // The temporary id stays in the entry so waitServerIdAndRevoke can still find this
                // send by the id stored in the bubble's meta.
                pendingSendMap[clientMsgId] = Triple(serverId, entry.second, view)
            }
        }
        override fun onConnected() { super.onConnected() }
        override fun onDisconnected() { super.onDisconnected() }
    }

    /**
     * Wires the views, then registers the socket listener, loads history and marks the group read.
     * The groupId check comes before the listener is added, so an invalid screen never subscribes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGroupChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        // The default of 0 makes a missing extra fail the groupId check below.
        groupId = intent.getLongExtra("groupId", 0)
        groupTitle = intent.getStringExtra("title") ?: ""
        myName = session.nickname.ifEmpty { "" }

        binding.tvTitle.text = groupTitle
        // Started early so the avatar and surname are likely known before own messages are drawn.
        // Bubbles drawn before the response arrives use fallbacks.
        loadMyAvatar()

        binding.ivBack.setOnClickListener { finish() }
        binding.ivMore.setOnClickListener {
            val intent = Intent(this, GroupInfoActivity::class.java)
            intent.putExtra("groupId", groupId)
            startActivity(intent)
        }
        setupVoiceButton()
        binding.btnSend.setOnClickListener { sendMessage() }

        binding.llAnnouncement.setOnClickListener {
            val intent = Intent(this, GroupInfoActivity::class.java)
            intent.putExtra("groupId", groupId)
            startActivity(intent)
        }
        // Closing the banner stores its current text, so applyAnnouncement keeps it hidden until
        // the announcement text changes.
        binding.ivAnnouncementClose.setOnClickListener {
            binding.llAnnouncement.visibility = View.GONE
            val text = binding.tvAnnouncementBanner.text.toString().removePrefix("")
            getSharedPreferences("group_announcement", MODE_PRIVATE).edit().putString("group_$groupId", text).apply()
        }

        // The trailing lambda collapses the attachment panel (llPanel) whenever EmojiPanelHelper
        // invokes it.
        emojiHelper = EmojiPanelHelper(this, binding.etInput, binding.llEmojiPanel, binding.llEmojiTabs, binding.llEmojiGrid) {
            binding.llPanel.visibility = View.GONE
        }
        emojiHelper.setup()

        binding.ivEmoji.setOnClickListener { emojiHelper.toggle() }
        binding.etInput.setOnClickListener { emojiHelper.hide() }
        // The plus button hides the emoji panel before toggling the attachment panel, so both
        // panels aren't left open together.
        binding.ivPlus.setOnClickListener {
            emojiHelper.hide()
            binding.llPanel.visibility = if (binding.llPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        binding.panelAlbum.setOnClickListener {
            binding.llPanel.visibility = View.GONE
            showPhotoSourceDialog()
        }
        binding.panelCamera.setOnClickListener {
            binding.llPanel.visibility = View.GONE
            showVideoSourceDialog()
        }
        // The callback records the blessing under the new packet id. When the packet's bubble
        // arrives without a blessing, addMessageView can still show it from redPacketBlessingMap.
        binding.panelRedpacket.setOnClickListener {
            binding.llPanel.visibility = View.GONE
            val dlg = RedPacketSendDialog(this, 2, groupId) { packetId, text ->
                redPacketBlessingMap[packetId] = text
            }
            dlg.show()
        }

        if (groupId <= 0) { Toast.makeText(this, "", Toast.LENGTH_SHORT).show(); finish(); return }

        // Adds the listener before connecting, so events from a fresh connection reach this
        // screen. An existing connection is reused.
        ChatWebSocketManager.addListener(wsListener)
        if (session.isLoggedIn && !ChatWebSocketManager.isConnected) {
            ChatWebSocketManager.connect(session.userId)
        }
        // loadHistory clears the list and marks history as loading before its request starts, so
        // socket events from this point on are queued.
        loadHistory()
        markGroupRead()
    }

    /**
     * Item 0 takes a photo with the camera and item 1 picks an image from the gallery.
     * showVideoSourceDialog uses the same layout for video.
     */
    private fun showPhotoSourceDialog() {
        AlertDialog.Builder(this).setTitle("")
            .setItems(arrayOf("", "")) { _, which -> when (which) { 0 -> checkCameraAndTakePhoto(); 1 -> imagePickLauncher.launch("image/*") } }
            .setNegativeButton("", null).show()
    }

    private fun showVideoSourceDialog() {
        AlertDialog.Builder(this).setTitle("")
            .setItems(arrayOf("", "")) { _, which -> when (which) { 0 -> checkCameraAndRecordVideo(); 1 -> videoPickLauncher.launch("video/*") } }
            .setNegativeButton("", null).show()
    }

    /**
     * With permission already granted the camera opens at once. Otherwise photoPermLauncher asks
     * for it and opens the camera only if the user grants it.
     */
    private fun checkCameraAndTakePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openPhotoCamera()
        else photoPermLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun checkCameraAndRecordVideo() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openVideoCapture()
        else videoPermLauncher.launch(Manifest.permission.CAMERA)
    }

    /**
     * Creates a cache file, shares it through the "<package>.fileprovider" FileProvider authority,
     * and asks the camera app to write into it. The read and write grant flags let the camera app
     * use that uri.
     */
    private fun openPhotoCamera() {
        try {
            val file = newGroupTempFile("jpg")
            // getUriForFile throws when the directory isn't covered by the provider's paths, and
            // launch throws when no app handles the intent. The catch turns both into a toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            groupCameraUri = uri; groupCameraFile = file
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            takePictureLauncher.launch(intent)
        } catch (e: Exception) { toast("无法打开相机：${e.message}") }
    }

    /**
     * Video counterpart of openPhotoCamera: the uri and file are kept for captureVideoLauncher,
     * and errors end in a toast.
     */
    private fun openVideoCapture() {
        try {
            val file = newGroupTempFile("")
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            groupVideoUri = uri; groupVideoFile = file
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            captureVideoLauncher.launch(intent)
        } catch (e: Exception) { toast("无法打开相机：${e.message}") }
    }

    /**
     * Files go to cacheDir/images, which is created on first use, and are named "group_" plus the
     * current time in ms and the extension.
     */
    private fun newGroupTempFile(ext: String): File {
        val dir = File(cacheDir, "images").apply { if (!exists()) mkdirs() }
        return File(dir, "group_${System.currentTimeMillis()}.$ext")
    }

    /**
     * Shows a toast, uploads, then hops to the main thread to post the returned url as an image
     * message or to show the error message.
     */
    private fun uploadAndSendImage(uri: Uri) {
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        UploadHelper.upload(this, uri, { url -> runOnUiThread { sendImageMessage(url) } },
            { msg -> runOnUiThread { Toast.makeText(this, "$msg", Toast.LENGTH_SHORT).show() } })
    }

    /**
     * Draws the image bubble first under a temporary id of minus the current time, then sends it
     * over the socket with a fresh clientMsgId.
     */
    private fun sendImageMessage(url: String) {
        val clientMsgId = UUID.randomUUID().toString()
        val tmpId = -System.currentTimeMillis()
        addMessageView(tmpId, url, true, myName, System.currentTimeMillis(), myAvatar, 2, session.userId)
        // The new bubble is the last child, because addMessageView appends it after any divider
        // and pruning only removes views from the front.
        pendingSendMap[clientMsgId] = Triple(0L, tmpId, binding.llMessages.getChildAt(binding.llMessages.childCount - 1))
        // When the socket is down, the bubble stays with server id 0 and only this toast appears;
        // no send is made, so no ack arrives for it.
        if (!ChatWebSocketManager.isConnected) { Toast.makeText(this, "连接中，请稍后再试", Toast.LENGTH_SHORT).show(); return }
        ChatWebSocketManager.sendGroupImage(groupId, url, clientMsgId)
    }

    /**
     * Same upload-then-send flow as images, through VideoUploadHelper and sendVideoMessage.
     */
    private fun uploadAndSendVideo(uri: Uri) {
        Toast.makeText(this, "视频上传中，请稍候...", Toast.LENGTH_SHORT).show()
        VideoUploadHelper.upload(this, uri, { url -> runOnUiThread { sendVideoMessage(url) } }, { msg -> runOnUiThread { Toast.makeText(this, "$msg", Toast.LENGTH_SHORT).show() } })
    }

    /**
     * Video counterpart of sendImageMessage: content type 3, with the uploaded url as the content.
     */
    private fun sendVideoMessage(url: String) {
        val clientMsgId = UUID.randomUUID().toString()
        val tmpId = -System.currentTimeMillis()
        addMessageView(tmpId, url, true, myName, System.currentTimeMillis(), myAvatar, 3, session.userId)
        pendingSendMap[clientMsgId] = Triple(0L, tmpId, binding.llMessages.getChildAt(binding.llMessages.childCount - 1))
        if (!ChatWebSocketManager.isConnected) { Toast.makeText(this, "连接中，请稍后再试", Toast.LENGTH_SHORT).show(); return }
        ChatWebSocketManager.sendGroupVideo(groupId, url, clientMsgId)
    }

    /**
     * Looks up the user's avatar and surname for own bubbles. Logged-out ids (0 or less) skip the
     * request, and failures leave both fields empty.
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadMyAvatar() {
        val uid = session.userId; if (uid <= 0) return
        RetrofitClient.api.userProfile(uid).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val root = response.body() as? Map<Any, Any> ?: return
                if (root["code"] != 200.0) return
                val data = root["data"] as? Map<String, Any?> ?: return
                myAvatar = data["avatar"] as? String ?: ""
                mySurname = data["surname"] as? String ?: ""
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * While the screen is in front, CurrentGroupTracker holds this group's id; onPause resets it
     * to 0.
     */
    override fun onResume() { super.onResume(); CurrentGroupTracker.currentGroupId = groupId; loadGroupDetail() }
    override fun onPause() { super.onPause(); CurrentGroupTracker.currentGroupId = 0L }

    /**
     * Releases the recorder, overlay and tick handler, and stops playback, swallowing exceptions
     * so teardown always reaches super.onDestroy.
     */
    override fun onDestroy() {
        try { voiceRecorder?.releaseQuietly() } catch (_: Exception) {}
        voiceRecorder = null; dismissVoiceOverlay()
        try { VoicePlayer.stop() } catch (_: Exception) {}
        super.onDestroy()
        // Removing the listener stops socket events from touching this screen's views after it is
        // destroyed.
        ChatWebSocketManager.removeListener(wsListener)
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadHistory() {
        binding.llMessages.removeAllViews()
        historyLoaded = false
        RetrofitClient.api.groupRecent(groupId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val root = response.body() as? Map<Any, Any>
                if (root != null && root["code"] == 200.0) {
                    val list = root["data"] as? List<Map<String, Any?>> ?: emptyList()
                    runOnUiThread {
                        for (item in list) {
                            val serverId = toLongSafe(item[""])
                            val content = item["content"] as? String ?: ""
                            val isMine = item["isMine"] as? Boolean ?: false
                            val fromName = item["fromName"] as? String ?: ""
                            val fromAvatar = item["fromAvatar"] as? String ?: ""
                            val fromSurname = (item["fromSurname"] as? String ?: "").ifEmpty { fromName.take(1) }
                            val contentType = (item["contentType"] as? Double)?.toInt() ?: 1
                            val createdAt = toLongSafe(item["rawTime"]!!)
                            val fromUserId = (item["fromUserId"] as? Double)?.toLong() ?: 0L
                            val replyToName = item["replyToName"] as? String ?: ""
                            val replyToContent = item["replyToContent"] as? String ?: ""
                            // Revoked rows are drawn as the revoke notice with content type 0,
                            // which gives them the revoked text style and drops their media and
                            // reply.
                            val isRevoked = (item["isRevoked"] as? Double)?.toInt() ?: 0
                            val rpFinished = item["rpFinished"] as? Boolean ?: false
                            val blessing = item["rpBlessing"] as? String ?: ""
                            if (isRevoked == 1) {
                                val revokedText = if (isMine) "你撤回了一条消息" else "${fromName}撤回了一条消息"
                                addMessageView(serverId, revokedText, isMine, fromName, createdAt, fromAvatar, 0, fromUserId)
                            } else {
                                addMessageView(serverId, content, isMine, fromName, createdAt, fromAvatar, contentType, fromUserId, replyToName, replyToContent, blessing, rpFinished = rpFinished, fromSurname = fromSurname)
                            }
                            // Tracks the largest id in the batch, not merely the last one, so the
                            // order of rows in the response doesn't matter for deduplication.
                            if (serverId > lastMessageId) lastMessageId = serverId
                        }
                        flushPendingMessages()
                    }
                } else { runOnUiThread { flushPendingMessages() } }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { flushPendingMessages() } }
        })
    }

    /**
     * Runs on the main thread. It marks history as loaded, then replays queued messages newer than
     * anything drawn. For example, if history ended at id 105 and ids 104 and 106 were queued,
     * only 106 is drawn and lastMessageId becomes 106.
     */
    private fun flushPendingMessages() {
        historyLoaded = true
        for (msg in pendingMessages) {
            val serverId = msg["serverId"] as? Long ?: 0L
            if (serverId > lastMessageId) {
                val content = msg["content"] as? String ?: ""
                val isMine = msg["isMine"] as? Boolean ?: false
                val fromName = msg["fromName"] as? String ?: ""
                val fromAvatar = msg["fromAvatar"] as? String ?: ""
                val contentType = msg["contentType"] as? Int ?: 1
                val fromUserId = msg["fromUserId"] as? Long ?: 0L
                val replyToName = msg["replyToName"] as? String ?: ""
                val replyToContent = msg["replyToContent"] as? String ?: ""
                val blessing = msg["blessing"] as? String ?: ""
                addMessageView(serverId, content, isMine, fromName, System.currentTimeMillis(), fromAvatar, contentType, fromUserId, replyToName, replyToContent, blessing)
                lastMessageId = serverId
            }
        }
        // The queue is emptied even for skipped entries, and new socket events now draw directly
        // because historyLoaded is true.
        pendingMessages.clear()
        markGroupRead()
    }

    /**
     * Sends the typed text along with any pending reply fields.
     */
    private fun sendMessage() {
        val text = binding.etInput.text.toString().trim()
        // Input is trimmed first, so whitespace-only text sends nothing.
        if (text.isEmpty()) return
        if ("".isNotEmpty() && text.contains("") && groupOwnerId != session.userId) {
            Toast.makeText(this, "只有群主才能 @所有人", Toast.LENGTH_SHORT).show()
            return
        }
        // Unlike media sends, text checks the connection before drawing, so nothing is drawn while
        // offline and the typed text stays in the box.
        if (!ChatWebSocketManager.isConnected) { Toast.makeText(this, "连接中，请稍后再试", Toast.LENGTH_SHORT).show(); return }
        val clientMsgId = UUID.randomUUID().toString()
        val tmpId = -System.currentTimeMillis()
        // An empty avatar is passed on purpose: addMessageView falls back to myAvatar for own
        // messages.
        addMessageView(tmpId, text, true, myName, System.currentTimeMillis(), "", 1, session.userId, replyingToName, replyingToContent)
        pendingSendMap[clientMsgId] = Triple(0L, tmpId, binding.llMessages.getChildAt(binding.llMessages.childCount - 1))
        binding.etInput.setText("")
        ChatWebSocketManager.sendGroupChat(groupId, text, clientMsgId, replyingToId, replyingToName, replyingToContent)
        // Reply state is cleared only after the send call, so it is attached to exactly this one
        // message.
        replyingToId = 0; replyingToName = ""; replyingToContent = ""
        binding.etInput.hint = ""
    }

    /**
     * Inflates and appends one bubble. contentType selects the body: 2 image, 3 video, 4 red
     * packet, 5 voice stored as "url|seconds", and anything else text, where 0 gets the revoked
     * style. A negative serverId marks a temporary id for a message not yet acked.
     */
    private fun addMessageView(
        serverId: Long, content: String, isMine: Boolean,
        fromName: String, createdAt: Long, fromAvatar: String = "",
        contentType: Int = 1, fromUserId: Long = 0L,
        replyToName: String = "", replyToContent: String = "",
        blessing: String = "", packetId: Long = 0L,
        rpFinished: Boolean = false,
        fromSurname: String = ""
    ) {
        // The letter avatar uses the user's own surname on own bubbles, then the sender's surname,
        // then the first character of the sender's name.
        val surnameForAvatar = when {
            isMine && mySurname.isNotEmpty() -> mySurname
            fromSurname.isNotEmpty() -> fromSurname
            else -> fromName.take(1)
        }
        // A missing or zero time is replaced with the current time, so the divider check and the
        // revoke window have a real value.
        val safeTime = if (createdAt > 0) createdAt else System.currentTimeMillis()
        // The gap is measured from the previous message. For example, 10:00:00 followed by
        // 10:06:00 is 360000 ms, over 300000, so a divider is added; a gap of exactly five minutes
        // adds none.
        if (safeTime - lastMessageTime > 5 * 60 * 1000) {
            val timeView = layoutInflater.inflate(R.layout.item_chat_time, binding.llMessages, false)
            timeView.findViewById<TextView>(R.id.tv_time).text = formatTime(safeTime)
            binding.llMessages.addView(timeView)
        }
        lastMessageTime = safeTime
        // Own and others' messages use different layouts. Lookups that may fail are typed nullable
        // and accessed with ?. because a view can be missing from one of the two layouts.
        val layoutId = if (isMine) R.layout.item_chat_right else R.layout.item_group_chat_left
        val itemView = layoutInflater.inflate(layoutId, binding.llMessages, false)
        val tvMsg = itemView.findViewById<TextView>(R.id.tv_message)
        val cvImage = itemView.findViewById<View>(R.id.cv_image)
        val ivImage = itemView.findViewById<ImageView>(R.id.iv_image)
        val cvVideo = itemView.findViewById<View>(R.id.cv_video)
        val ivVideoCover = itemView.findViewById<ImageView>(R.id.iv_video_cover)
        val llVoice = itemView.findViewById<View?>(R.id.ll_voice)

        when (contentType) {
            2 -> {
                tvMsg.visibility = View.GONE; cvImage.visibility = View.VISIBLE; cvVideo.visibility = View.GONE; llVoice?.visibility = View.GONE
                itemView.findViewById<View>(R.id.cv_red_packet)?.visibility = View.GONE
                GlideSafe.of(this).load(ImageUrlHelper.fix(content)).placeholder(android.R.drawable.ic_menu_gallery).into(ivImage)
                cvImage.setOnClickListener {
                    val intent = Intent(this, PhotoPreviewActivity::class.java)
                    // The preview screen is opened with a single url, an empty description and
                    // index 0.
                    intent.putStringArrayListExtra("urls", arrayListOf(content))
                    intent.putStringArrayListExtra("descs", arrayListOf(""))
                    intent.putExtra("index", 0)
                    startActivity(intent)
                }
            }
            3 -> {
                tvMsg.visibility = View.GONE; cvImage.visibility = View.GONE; cvVideo.visibility = View.VISIBLE; llVoice?.visibility = View.GONE
                itemView.findViewById<View>(R.id.cv_red_packet)?.visibility = View.GONE
                // The video content is joined onto a fixed base address and passed through
                // ServerHost.map. The resulting url is used both as the Glide cover source and for
                // playback in VideoPlayDialog.
                val fullVideoUrl = com.obdavia.jiapu.network.ServerHost.map("https://api.example/$content")
                GlideSafe.of(this).load(fullVideoUrl).placeholder(android.R.drawable.ic_menu_gallery).error(android.R.drawable.ic_menu_gallery).into(ivVideoCover)
                cvVideo.setOnClickListener { VideoPlayDialog(this, fullVideoUrl).show() }
            }
            4 -> {
                tvMsg.visibility = View.GONE; cvImage?.visibility = View.GONE; cvVideo?.visibility = View.GONE; llVoice?.visibility = View.GONE
                val rpView = itemView.findViewById<View?>(R.id.cv_red_packet)
                rpView?.visibility = View.VISIBLE
                // The packetId parameter wins when positive; otherwise the content is parsed as
                // the id. For example, content "123" gives 123, while non-numeric content gives 0,
                // and the click handler then does nothing.
                val packetId = if (packetId > 0) packetId else content.toLongOrNull() ?: 0L
                // The packet id is stored in the red packet view's tag so markRedPacketFinished
                // can find every bubble for that packet.
                rpView?.tag = packetId
                if (blessing.isNotEmpty()) redPacketBlessingMap[packetId] = blessing
                // Shown text, in order of preference: the message's own blessing, one remembered
                // for that packet id, then a default phrase.
                val displayBlessing = if (blessing.isNotEmpty()) blessing else redPacketBlessingMap[packetId] ?: "恭喜发财，大吉大利"
                itemView.findViewById<TextView?>(R.id.tv_rp_blessing)?.text = displayBlessing
                // Finished packets from history get the same grey style and empty blessing that
                // markRedPacketFinished applies to live ones.
                if (rpFinished) {
                    val inner = itemView.findViewById<View?>(R.id.ll_rp_inner)
                    if (inner != null) {
                        inner.setBackgroundColor(0xFFE0E0E0.toInt())
                        itemView.findViewById<TextView?>(R.id.tv_rp_blessing)?.setTextColor(0xFF888888.toInt())
                        itemView.findViewById<TextView?>(R.id.tv_rp_blessing)?.text = ""
                    }
                }
                // Opening the packet reports back through the dialog's callback, which greys the
                // bubble once the packet is finished.
                rpView?.setOnClickListener {
                    if (packetId > 0) {
                        val dlg = RedPacketOpenDialog(this, packetId) { pid, finished, _ -> markRedPacketFinished(pid, finished) }
                        dlg.show()
                    }
                }
            }
            5 -> {
                tvMsg.visibility = View.GONE; cvImage.visibility = View.GONE; cvVideo.visibility = View.GONE
                itemView.findViewById<View>(R.id.cv_red_packet)?.visibility = View.GONE
                llVoice?.visibility = View.VISIBLE
                // Content is "url|seconds". For example, "v/a.m4a|7" gives url "v/a.m4a" and 7
                // seconds. Without a "|" the whole content is the url and the duration defaults to
                // 1; a non-numeric duration also becomes 1.
                val url = content.substringBefore("|")
                val durSec = content.substringAfter("|", "1").toIntOrNull() ?: 1
                itemView.findViewById<TextView?>(R.id.tv_voice_duration)?.text = "${durSec}\""
                val dot = itemView.findViewById<View?>(R.id.dot_voice_unread)
                val played = VoicePlayedStore.isPlayed(this, session.userId, serverId)
                // The unread dot shows only on others' voice messages that have a real server id
                // and haven't been played, because played state is stored per server id.
                dot?.visibility = if (!isMine && !played && serverId > 0) View.VISIBLE else View.GONE
                llVoice?.let { bubble ->
                    val clamped = durSec.coerceIn(1, 60)
                    // The bubble's width grows 2 dp per second over 80 dp, with the duration
                    // clamped to 1–60 seconds. So 1 s is 80 dp, 7 s is 92 dp, and 60 s or more is
                    // 198 dp.
                    val widthDp = 80 + (clamped - 1) * 2
                    val density = resources.displayMetrics.density
                    val lp = bubble.layoutParams
                    lp.width = (widthDp * density).toInt()
                    bubble.layoutParams = lp
                    // Tapping the bubble hides the dot and records the message as played before
                    // playback starts.
                    bubble.setOnClickListener {
                        dot?.visibility = View.GONE
                        VoicePlayedStore.markPlayed(this, session.userId, serverId)
                        // Absolute http(s) urls are used as they are; a relative path is joined
                        // onto the base address and passed through ServerHost.map.
                        val fullUrl = if (url.startsWith("http")) url else com.obdavia.jiapu.network.ServerHost.map("https://api.example/$url")
                        // Playback is keyed by serverId, and its callback switches the wave
                        // animation on this bubble's play icon.
                        VoicePlayer.play(fullUrl, serverId) { playing ->
                            VoiceWave.setPlaying(itemView.findViewById(R.id.iv_voice_play), playing)
                        }
                    }
                }
            }
            else -> {
                // Text and revoked rows reset colour, size, background and padding explicitly,
                // giving a consistent style on every bubble.
                tvMsg.visibility = View.VISIBLE
                tvMsg.text = content
                llVoice?.visibility = View.GONE; cvImage.visibility = View.GONE; cvVideo.visibility = View.GONE
                if (contentType == 0) applyRevokedStyle(tvMsg) else applyNormalTextStyle(tvMsg)
            }
        }

        val tvReply = itemView.findViewById<TextView>(R.id.tv_reply)
        // The reply quote is shown only when a reply name is present; its content is appended
        // directly after the name.
        if (replyToName.isNotEmpty()) { tvReply.visibility = View.VISIBLE; tvReply.text = "${replyToName}${replyToContent}" }
        else { tvReply.visibility = View.GONE }

        // The message's own avatar url comes first, then the user's avatar for own messages, and
        // otherwise a surname avatar is drawn.
        val avatarUrl = if (fromAvatar.isNotEmpty()) fromAvatar
            else if (isMine && myAvatar.isNotEmpty()) myAvatar
            else ""
        val ivAvatar = itemView.findViewById<ImageView?>(R.id.iv_avatar)
        val tvAvatar = itemView.findViewById<TextView?>(R.id.tv_avatar)
        if (ivAvatar != null) {
            ivAvatar.visibility = View.VISIBLE
            tvAvatar?.visibility = View.GONE
            if (avatarUrl.isNotEmpty()) {
                GlideSafe.of(this).load(ImageUrlHelper.fix(avatarUrl)).circleCrop()
                    .placeholder(SurnameAvatar.fallback(this, surnameForAvatar))
                    .error(SurnameAvatar.fallback(this, surnameForAvatar))
                    .into(ivAvatar)
            } else {
                // When SurnameAvatar can't draw a letter, for example with an empty surname, a
                // default drawable is used.
                if (!SurnameAvatar.applyTo(ivAvatar, surnameForAvatar)) {
                    ivAvatar.setImageResource(R.drawable.ic_avatar_tree_son)
                }
            }
        }
        // The sender name is set only on others' bubbles.
        if (!isMine) itemView.findViewById<TextView?>(R.id.tv_from_name)?.text = fromName

        // Tapping an avatar opens the profile of other senders with a known id; own avatars do
        // nothing.
        itemView.findViewById<View?>(R.id.fl_avatar)?.setOnClickListener {
            if (!isMine && fromUserId > 0) gotoUserProfile(fromUserId)
        }

        // Temporary (negative) ids go into tempId and serverId is stored as 0, so showMessageMenu
        // and revokeMessage can tell acked bubbles from those still in flight.
        val msgMeta = ChatMessageMeta(serverId = if (serverId > 0) serverId else 0, content = content, isMine = isMine, fromName = if (isMine) myName else fromName, contentType = contentType, createdAt = safeTime, view = itemView, tempId = if (serverId < 0) serverId else 0)
        itemView.tag = msgMeta
        // The handler reads the tag when the press happens rather than capturing msgMeta, so it
        // sees later updates made by onAck or markRevoked.
        val longPress = View.OnLongClickListener { (itemView.tag as? ChatMessageMeta)?.let { showMessageMenu(it) }; true }
        tvMsg.setOnLongClickListener(longPress)
        cvImage?.setOnLongClickListener(longPress)
        cvVideo?.setOnLongClickListener(longPress)
        itemView.findViewById<View?>(R.id.ll_voice)?.setOnLongClickListener(longPress)
        // Red packet bubbles get no long-press menu; showMessageMenu also rejects content type 4.
        itemView.findViewById<View?>(R.id.cv_red_packet)?.setOnLongClickListener(null)

        binding.llMessages.addView(itemView)
        // Pruning runs after the append. The scroll is posted so it runs after layout has measured
        // the new child.
        pruneOldMessageViews()
        binding.nsvMessages.post { binding.nsvMessages.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Keeps the list bounded by removing the oldest children once there are more than 500. For
     * example, 551 children removes min(50, 51) = 50, and 501 removes 1. Tags are cleared on
     * removed views.
     */
    private fun pruneOldMessageViews() {
        val childCount = binding.llMessages.childCount
        if (childCount <= maxRenderedMessages) return

        val removeCount = minOf(pruneBatchSize, childCount - maxRenderedMessages)
        repeat(removeCount) {
            val view = binding.llMessages.getChildAt(0) ?: return
            view.tag = null
            binding.llMessages.removeViewAt(0)
        }
    }

    /**
     * Greys out every visible red packet bubble whose tag equals packetId. Calls with finished set
     * to false, or with an id of 0 or less, change nothing.
     */
    private fun markRedPacketFinished(packetId: Long, finished: Boolean) {
        if (!finished || packetId <= 0) return
        for (i in 0 until binding.llMessages.childCount) {
            val itemView = binding.llMessages.getChildAt(i)
            val rpView = itemView.findViewById<View?>(R.id.cv_red_packet) ?: continue
            if (rpView.visibility != View.VISIBLE) continue
            // The tag holds a Long packet id set in addMessageView. Hidden red packet views and
            // other tags are skipped.
            if ((rpView.tag as? Long) != packetId) continue

            val inner = itemView.findViewById<View?>(R.id.ll_rp_inner)
            if (inner != null) {
                inner.setBackgroundColor(0xFFE0E0E0.toInt())
                itemView.findViewById<TextView?>(R.id.tv_rp_blessing)?.setTextColor(0xFF888888.toInt())
                itemView.findViewById<TextView?>(R.id.tv_rp_blessing)?.text = ""
            }
        }
    }

    private fun showMessageMenu(meta: ChatMessageMeta) {
        // No menu opens for bubbles that have neither a server id nor a temporary id, or for red
        // packets.
        if ((meta.serverId <= 0 && meta.tempId == 0L) || meta.contentType == 4) return
        val sheet = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.dialog_message_actions, null)
        val btnRevoke = sheetView.findViewById<TextView>(R.id.btn_revoke)
        // Revoke is offered only on own messages within two minutes (120000 ms) of their recorded
        // time. The time comes from safeTime, so for history rows it is the server's time.
        btnRevoke.visibility = if (
            (meta.serverId > 0 || meta.tempId != 0L) &&
            meta.isMine &&
            System.currentTimeMillis() - meta.createdAt <= 2 * 60 * 1000
        ) View.VISIBLE else View.GONE
        btnRevoke.setOnClickListener { sheet.dismiss(); revokeMessage(meta) }
        sheetView.findViewById<TextView>(R.id.btn_delete).setOnClickListener { sheet.dismiss(); deleteLocal(meta) }
        val btnForward = sheetView.findViewById<TextView>(R.id.btn_forward)
        // Voice messages can't be forwarded, so their forward button is hidden.
        if (meta.contentType == 5) btnForward.visibility = View.GONE
        else { btnForward.visibility = View.VISIBLE; btnForward.setOnClickListener { sheet.dismiss(); showForwardDialog(meta) } }
        sheetView.findViewById<TextView>(R.id.btn_reply).setOnClickListener { sheet.dismiss(); startReply(meta) }
        sheet.setContentView(sheetView)
        sheet.show()
    }

    /**
     * Acked messages are revoked directly. A message still in flight waits for its ack, and a
     * bubble with neither id can't be revoked.
     */
    private fun revokeMessage(meta: ChatMessageMeta) {
        if (meta.serverId > 0) {
            doRevoke(meta.serverId)
            return
        }
        if (meta.tempId == 0L) {
            Toast.makeText(this, "这条消息无法撤回", Toast.LENGTH_SHORT).show()
            return
        }
        waitServerIdAndRevoke(meta.tempId, 0)
    }

    /**
     * Polls pendingSendMap for an ack carrying the server id of the given temporary id. It checks
     * at most 21 times, 150 ms apart, which is about 3 seconds, before giving up with a toast. It
     * stops if the activity is closing.
     */
    private fun waitServerIdAndRevoke(tempId: Long, attempt: Int) {
        if (isFinishing || isDestroyed) return
        pendingSendMap.values.firstOrNull { it.second == tempId && it.first > 0 }?.first?.let { serverId ->
            doRevoke(serverId)
            return
        }
        if (attempt >= 20) {
            Toast.makeText(this, "消息发送中，请稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        // Posting through a view keeps the retries on the main thread, which is where onAck
        // updates pendingSendMap.
        binding.llMessages.postDelayed({ waitServerIdAndRevoke(tempId, attempt + 1) }, 150)
    }

    @Suppress("UNCHECKED_CAST")
    private fun doRevoke(serverId: Long) {
        RetrofitClient.api.groupRevoke(serverId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val root = response.body() as? Map<Any, Any>
                runOnUiThread {
                    if (root != null && root["code"] == 200.0) markRevoked(serverId)
                    else Toast.makeText(this@GroupChatActivity, root?.get("msg")?.toString() ?: "", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { Toast.makeText(this@GroupChatActivity, "${t.message}", Toast.LENGTH_SHORT).show() } }
        })
    }

    /**
     * Turns the first bubble whose meta carries this server id into the revoke notice. Bubbles
     * still under a temporary id don't match until onAck has set their server id.
     */
    private fun markRevoked(serverId: Long) {
        for (i in 0 until binding.llMessages.childCount) {
            val itemView = binding.llMessages.getChildAt(i)
            val msgMeta = itemView.tag as? ChatMessageMeta ?: continue
            if (msgMeta.serverId != serverId) continue
            itemView.findViewById<View?>(R.id.cv_image)?.visibility = View.GONE
            itemView.findViewById<View?>(R.id.cv_video)?.visibility = View.GONE
            itemView.findViewById<View?>(R.id.ll_voice)?.visibility = View.GONE
            itemView.findViewById<View?>(R.id.tv_reply)?.visibility = View.GONE
            val tvMessage = itemView.findViewById<TextView>(R.id.tv_message)
            tvMessage.visibility = View.VISIBLE
            tvMessage.text = if (msgMeta.isMine) "你撤回了一条消息" else "${msgMeta.fromName}撤回了一条消息"
            applyRevokedStyle(tvMessage)
            // With the text's long-press removed, and content type 0 in the tag, the revoked
            // bubble offers no menu from its text.
            tvMessage.setOnLongClickListener(null)
            itemView.tag = msgMeta.copy(content = "", contentType = 0)
            break
        }
    }

    /**
     * Removes the message for this user only, after a confirmation dialog and a server call.
     * Unacked messages are refused because the server needs the real id.
     */
    private fun deleteLocal(meta: ChatMessageMeta) {
        if (meta.serverId <= 0) { Toast.makeText(this, "这条消息还没发送成功，稍后再试", Toast.LENGTH_SHORT).show(); return }
        android.app.AlertDialog.Builder(this).setTitle("")
            .setMessage("删除后，你无法再看到这条消息（对方不受影响）")
            .setPositiveButton("") { _, _ ->
                RetrofitClient.api.groupDeleteMessage(meta.serverId, session.userId).enqueue(object : Callback<Any> {
                    override fun onResponse(call: Call<Any>, response: Response<Any>) {
                        val root = response.body() as? Map<*, *>
                        runOnUiThread {
                            // Only the bubble view stored in the meta is removed; a time divider
                            // above it stays.
                            if (root?.get("code") == 200.0) meta.view?.let { binding.llMessages.removeView(it) }
                            else toast(root?.get("msg")?.toString() ?: "删除失败")
                        }
                    }
                    override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误") } }
                })
            }
            .setNegativeButton("", null).show()
    }

    /**
     * Item 0 forwards to a friend and item 1 to a group.
     */
    private fun showForwardDialog(meta: ChatMessageMeta) {
        val options = arrayOf("", "")
        android.app.AlertDialog.Builder(this).setTitle("").setItems(options) { _, which ->
            if (which == 0) pickFriendToForward(meta) else pickGroupToForward(meta)
        }.setNegativeButton("", null).show()
    }

    /**
     * Lists the user's friends and forwards the message to the one picked. An empty list shows a
     * toast, while error codes and failures do nothing.
     */
    @Suppress("UNCHECKED_CAST")
    private fun pickFriendToForward(meta: ChatMessageMeta) {
        RetrofitClient.api.friendList(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val root = response.body() as? Map<Any, Any> ?: return
                if (root["code"] != 200.0) return
                val list = root["data"] as? List<Map<String, Any?>> ?: emptyList()
                if (list.isEmpty()) { runOnUiThread { Toast.makeText(this@GroupChatActivity, "", Toast.LENGTH_SHORT).show() }; return }
                val names = list.map { it["name"] as? String ?: "" }.toTypedArray()
                runOnUiThread {
                    android.app.AlertDialog.Builder(this@GroupChatActivity).setTitle("").setItems(names) { _, which ->
                        val targetUserId = (list[which]["userId"] as? Double)?.toLong() ?: 0L
                        if (targetUserId > 0) doForwardToFriend(meta, targetUserId)
                    }.setNegativeButton("", null).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * Forwards over the socket as a one-to-one chat message with a fresh clientMsgId, and shows a
     * toast right after the send call.
     */
    private fun doForwardToFriend(meta: ChatMessageMeta, targetUserId: Long) {
        val clientMsgId = UUID.randomUUID().toString()
        val content = if (meta.contentType == 2 || meta.contentType == 3) "${meta.content}" else meta.content
        ChatWebSocketManager.sendChat(targetUserId, content, clientMsgId)
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
    }

    /**
     * Like pickFriendToForward, but the groups sit under data.list and each row carries a
     * "groupId".
     */
    @Suppress("UNCHECKED_CAST")
    private fun pickGroupToForward(meta: ChatMessageMeta) {
        RetrofitClient.api.myGroups(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val root = response.body() as? Map<Any, Any> ?: return
                if (root["code"] != 200.0) return
                val groupData = root["data"] as? Map<String, Any?> ?: return
                val list = groupData["list"] as? List<Map<String, Any?>> ?: emptyList()
                if (list.isEmpty()) { runOnUiThread { Toast.makeText(this@GroupChatActivity, "", Toast.LENGTH_SHORT).show() }; return }
                val names = list.map { it["name"] as? String ?: "" }.toTypedArray()
                runOnUiThread {
                    android.app.AlertDialog.Builder(this@GroupChatActivity).setTitle("").setItems(names) { _, which ->
                        val targetGroupId = (list[which]["groupId"] as? Double)?.toLong() ?: 0L
                        if (targetGroupId > 0) doForwardToGroup(meta, targetGroupId)
                    }.setNegativeButton("", null).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * Forwards through sendGroupChat to the chosen group with a fresh clientMsgId; no reply fields
     * are passed.
     */
    private fun doForwardToGroup(meta: ChatMessageMeta, targetGroupId: Long) {
        val clientMsgId = UUID.randomUUID().toString()
        val content = if (meta.contentType == 2 || meta.contentType == 3) "${meta.content}" else meta.content
        ChatWebSocketManager.sendGroupChat(targetGroupId, content, clientMsgId)
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
    }

    /**
     * Stores the reply target for the next sendMessage, changes the input hint, focuses the input
     * and asks for the keyboard. A bubble still in flight has serverId 0, so its reply carries id
     * 0.
     */
    private fun startReply(meta: ChatMessageMeta) {
        replyingToId = meta.serverId; replyingToName = meta.fromName
        // Text longer than 20 characters is cut to its first 20 plus "...". For example, 25
        // characters become 20 characters and the ellipsis.
        replyingToContent = when (meta.contentType) { 2 -> ""; 3 -> ""; else -> if (meta.content.length > 20) meta.content.substring(0, 20) + "..." else meta.content }
        binding.etInput.hint = "$replyingToName..."
        binding.etInput.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.etInput, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun gotoUserProfile(userId: Long) {
        if (userId <= 0) return
        startActivity(Intent(this, UserProfileActivity::class.java).putExtra("userId", userId))
    }

    /**
     * Fire-and-forget: both the response and a failure are ignored.
     */
    private fun markGroupRead() {
        RetrofitClient.api.groupMarkRead(groupId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {}
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * Padding is given in dp and scaled by screen density. At density 2.0, the 10 and 6 dp used
     * here become 20 and 12 px.
     */
    private fun applyRevokedStyle(tv: TextView) {
        val dp = resources.displayMetrics.density
        tv.setTextColor(0xFF9E9E9E.toInt()); tv.textSize = 12f; tv.setBackgroundResource(R.drawable.bg_chat_revoked); tv.setPadding((10*dp).toInt(), (6*dp).toInt(), (10*dp).toInt(), (6*dp).toInt())
    }

    private fun applyNormalTextStyle(tv: TextView) {
        val dp = resources.displayMetrics.density
        tv.setTextColor(getColor(R.color.dark_brown)); tv.textSize = 14f; tv.setBackgroundResource(R.drawable.bg_chat_bubble); tv.setPadding((12*dp).toInt(), (10*dp).toInt(), (12*dp).toInt(), (10*dp).toInt())
    }

    /**
     * Formats a divider time, with a shorter form for today and a longer one that includes month
     * and day.
     */
    private fun formatTime(ms: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = ms }
        val now = Calendar.getInstance()
        // "Today" means the same year and day of year in the device's time zone.
        val sameDay = cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
        val hm = String.format("", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        // Calendar.MONTH counts from 0, hence the +1 before formatting.
        return if (sameDay) hm else String.format("", cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), hm)
    }

    /**
     * Hold-to-talk: press starts recording, dragging up past the threshold toggles cancel mode,
     * and release sends or cancels. Each handled event returns true so the view keeps receiving
     * the gesture.
     */
    private fun setupVoiceButton() {
        binding.ivVoice.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // Without microphone permission the press is consumed but nothing records. The
                // later ACTION_UP reaches finishVoiceRecord, which returns early because
                // voiceRecorder is null.
                MotionEvent.ACTION_DOWN -> { if (!checkAudioPermission()) return@setOnTouchListener true; voiceDownY = event.rawY; startVoiceRecord(); true }
                // rawY falls as the finger moves up, so the delta is negative. At density 3 the
                // threshold is -180 px; moving from 1500 to 1300 gives -200 and enters cancel
                // mode. The overlay is restyled only when the state flips.
                MotionEvent.ACTION_MOVE -> { val deltaUp = event.rawY - voiceDownY; val dragUp = deltaUp < -CANCEL_DISTANCE_DP * resources.displayMetrics.density; if (dragUp != voiceCancelling) { voiceCancelling = dragUp; applyCancelState(voiceCancelling) }; true }
                // ACTION_CANCEL, such as a parent taking over the gesture, always discards the
                // recording.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { finishVoiceRecord(voiceCancelling || event.actionMasked == MotionEvent.ACTION_CANCEL); true }
                else -> false
            }
        }
    }

    /**
     * Returns the current grant state at once. When permission is missing it asks for it and shows
     * a toast, so the current press does nothing and a later press records once permission is
     * granted.
     */
    private fun checkAudioPermission(): Boolean {
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (!granted) { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO); Toast.makeText(this, "需要麦克风权限才能发语音", Toast.LENGTH_SHORT).show() }
        return granted
    }

    /**
     * Stops any playback, starts a recorder, shows the recording overlay on the window's decor
     * view, and ticks every 300 ms to update the seconds and the level bars.
     */
    private fun startVoiceRecord() {
        VoicePlayer.stop(); voiceCancelling = false
        val recorder = VoiceRecorder(this)
        // A failed start leaves voiceRecorder null, so the rest of the gesture is ignored.
        if (!recorder.start()) { Toast.makeText(this, "录音启动失败，请检查麦克风是否被占用", Toast.LENGTH_SHORT).show(); return }
        voiceRecorder = recorder
        // Overlay errors are swallowed; recording continues without the overlay.
        try { val root = window.decorView as ViewGroup; voiceOverlay = layoutInflater.inflate(R.layout.view_voice_recording, root, false); root.addView(voiceOverlay); applyCancelState(false) } catch (_: Exception) {}
        val handler = Handler(Looper.getMainLooper())
        voiceTickHandler = handler
        val startMs = System.currentTimeMillis()
        // The tick reads voiceRecorder each time and stops once finishVoiceRecord has cleared it.
        // dismissVoiceOverlay also removes its pending callbacks.
        handler.post(object : Runnable {
            override fun run() { if (voiceRecorder == null) return; val elapsed = (System.currentTimeMillis() - startMs) / 1000
                voiceOverlay?.findViewById<TextView?>(R.id.tv_seconds)?.text = String.format("", elapsed/60, elapsed%60)
                // Each of the five bars gets a random height of 6 to 27 dp, since nextInt(22)
                // returns 0 to 21.
                val rnd = Random(); for (id in listOf(R.id.w1, R.id.w2, R.id.w3, R.id.w4, R.id.w5)) { voiceOverlay?.findViewById<View?>(id)?.let { v -> val lp = v.layoutParams; lp.height = ((6 + rnd.nextInt(22)) * resources.displayMetrics.density).toInt(); v.layoutParams = lp } }
                // At the recorder's maximum duration the clip is sent as if the finger had been
                // lifted; the later ACTION_UP then finds no recorder.
                if (elapsed >= VoiceRecorder.MAX_DURATION_SEC) { finishVoiceRecord(false); return }
                handler.postDelayed(this, 300) } })
    }

    /**
     * Cancel mode shows a red box with a release-to-cancel hint; normal mode restores the drawable
     * and the release-to-send hint.
     */
    private fun applyCancelState(cancelling: Boolean) {
        val box = voiceOverlay?.findViewById<View?>(R.id.box) ?: return
        val hint = voiceOverlay?.findViewById<TextView?>(R.id.tv_hint)
        if (cancelling) { box.setBackgroundColor(0xFFD32F2F.toInt()); hint?.text = "松开手指，取消发送" }
        else { box.setBackgroundResource(R.drawable.bg_voice_record_box); hint?.text = "松开发送  上滑取消" }
    }

    /**
     * Removes the overlay from its parent and cancels the tick handler's pending runnables;
     * running it twice is harmless.
     */
    private fun dismissVoiceOverlay() { (voiceOverlay?.parent as? ViewGroup)?.removeView(voiceOverlay); voiceOverlay = null; voiceTickHandler?.removeCallbacksAndMessages(null); voiceTickHandler = null }

    /**
     * Ends the recording: it discards the clip, reports one that is too short, or uploads it and
     * sends it as a voice message.
     */
    private fun finishVoiceRecord(cancelled: Boolean) {
        // The recorder reference is cleared first, so a second call, from the auto-stop and then
        // the finger's release, returns here.
        val recorder = voiceRecorder ?: return; voiceRecorder = null; dismissVoiceOverlay()
        if (cancelled) { recorder.cancel(); Toast.makeText(this, "", Toast.LENGTH_SHORT).show(); return }
        // A null result from stop means the clip was too short to keep, and nothing is uploaded.
        val result = recorder.stop() ?: run { Toast.makeText(this, "说话时间太短", Toast.LENGTH_SHORT).show(); return }
        val uri = Uri.fromFile(result.file)
        // The local recording is deleted after the upload, whether it succeeded or failed.
        UploadHelper.uploadAudio(this, uri, { url ->
            runCatching { result.file.delete() }
            if (groupId > 0) {
                val clientMsgId = UUID.randomUUID().toString()
                // The "url|seconds" content is the format addMessageView parses for content type
                // 5.
                val content = "$url|${result.durationSec}"
                val tmpId = -System.currentTimeMillis()
                addMessageView(tmpId, content, true, myName, System.currentTimeMillis(), myAvatar, 5, session.userId)
                // Same optimistic pattern as the other sends: the bubble is drawn under a
                // temporary id and tracked until onAck returns the server id.
                pendingSendMap[clientMsgId] = Triple(0L, tmpId, binding.llMessages.getChildAt(binding.llMessages.childCount - 1))
                if (!ChatWebSocketManager.isConnected) { Toast.makeText(this, "连接中，请稍后再试", Toast.LENGTH_SHORT).show(); return@uploadAudio }
                ChatWebSocketManager.sendGroupVoice(groupId, content, clientMsgId)
            }
        }, { msg -> runCatching { result.file.delete() }; Toast.makeText(this, "语音发送失败：$msg", Toast.LENGTH_SHORT).show() })
    }

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    companion object {
        /**
         * Request code passed with the microphone permission request in checkAudioPermission.
         */
        private const val REQ_AUDIO = 12546
    }
}
