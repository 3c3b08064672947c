/*
 * Runs the live classes lobby and its sheets, all drawing on fields that are filled in at
 * start-up. `onCreate` builds the views first, then runs every loader in parallel. Only after all
 * of them finish does it mark the screen loaded and, given a fresh token, subscribe to
 * `live_classes`. Each realtime event queues a debounced reload of the feed. The "Go live" sheet
 * resets `createVisibility` and `invitees` and then hands over to `CreateSheetLoader`. The helper
 * classes and the companion or top-level functions share that state through the activity reference
 * they are given. The settings page opens only after the saved mic time has loaded.
 */
package com.velrotra.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.livekit.android.renderer.TextureViewRenderer
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Live classes lobby: the classes live right now (kept current through realtime on
 * `live_classes`), the wallet balance, the host's mic-time settings page and the "Go live" sheet
 * (plan check, form with invitations, paid-class gates, host-approval request with a selfie).
 * Tapping a class joins it: free classes open the room, paid ones the ticket sheet first.
 */
class LiveClassesActivity : AppCompatActivity() {

    // ── State loaded by the Load* pieces ─────────────────────────────────
    internal var micSeconds = 120
    /**
     * Keyed by plan name. `buildCreateForm` looks up `sub.plan`, and a missing entry counts as
     * 0.0, which shows no minimum in the price hint.
     */
    internal var minPrices: Map<String, Double> = emptyMap()
    /**
     * When false, the create form adds a notice that paid classes are paused; the free path is
     * unaffected.
     */
    internal var paymentsOn = true
    /**
     * Stays at these values until `loadPlatformFee` replaces them. `updateBreakdown` reads `type`,
     * `fixed` and `percent` from it.
     */
    internal var fee = LiveRepository.Fee("percentage", 15.0, 75.0)
    /**
     * Null until loaded. The invite picker then treats the limit as 0, which means no cap is
     * applied.
     */
    internal var sub: LiveRepository.Sub? = null
    /**
     * Shown on the wallet card and compared with the ticket price when the ticket sheet opens.
     */
    internal var wallet = 0.0
    /**
     * `paintGate` recognises "approved", "pending" and "rejected". Null or any other value offers
     * the "Request approval" button.
     */
    internal var hostRequest: String? = null

    // ── Create form ─────────────────────────────────────────────────────
    internal var createVisibility = "public"
    /**
     * Emptied every time the create sheet opens. Only `finishWith` without discard replaces it.
     */
    internal var invitees: Collection<LiveRepository.Person> = emptyList()

    // ── Host request selfie (camera through the FileProvider) ────────────
    internal var selfieUri: Uri? = null
    /**
     * The last accepted selfie. A newer accepted photo deletes this file.
     */
    internal var selfieFile: File? = null
    /**
     * Called after each accepted photo, so the open sheet can refresh its preview.
     */
    internal var onSelfieTaken: (() -> Unit)? = null
    /**
     * The file handed to the camera app; the result callback reads it and clears it.
     */
    private var pendingSelfie: File? = null

    /**
     * A shot counts only when the camera reports success and the file is non-empty. Otherwise the
     * pending file is deleted and the previous selfie stays in use.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pendingSelfie
        pendingSelfie = null
        if (ok && file != null && file.length() > 0) {
            // Only a photo that was really written replaces the previous one.
            selfieFile?.takeIf { it != file }?.delete()
            selfieFile = file
            // The preview `ImageView` in the host request sheet loads this content URI.
            selfieUri = FileProvider.getUriForFile(this, FILE_AUTHORITY, file)
            onSelfieTaken?.invoke()
        } else file?.delete()
    }

    /**
     * Registered as a field initialiser because the result APIs must be registered before the
     * activity reaches STARTED.
     */
    internal val cameraPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchCamera() else toast("Allow the camera to take your verification photo")
        }

    // ── Views ───────────────────────────────────────────────────────────
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var feedBox: LinearLayout
    private lateinit var feedStatus: TextView
    private lateinit var walletText: TextView

    /**
     * Opened once in `onCreate` after the first load; closed in `onDestroy`.
     */
    private var realtimeSub: SupabaseRealtime.Subscription? = null
    /**
     * The queued feed reload. Each realtime event cancels and replaces it.
     */
    private var feedReload: Job? = null
    /**
     * Stops `onResume` from repeating work while the first `loadAll` is still running or hasn't
     * started yet.
     */
    private var loadedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views must exist before the loaders run, because `refreshFeed` and `paintWallet`
        // write into `feedBox`, `feedStatus` and `walletText`.
        setContentView(buildUi())
        Net.install(this)
        lifecycleScope.launch {
            loadAll()
            loadedOnce = true
            // If the token can't be fetched, the lobby still works, only without live updates.
            val token = try { SessionStore.freshAccessToken(this@LiveClassesActivity) } catch (e: Exception) { null }
            // A screen already finishing doesn't open a realtime connection it would never close.
            if (token != null && !isFinishing) {
                SupabaseRealtime.connect(token)
                // Any class going live, changing or ending reloads the list (debounced).
                realtimeSub = SupabaseRealtime.onTable("live_classes") { scheduleFeedRefresh() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from a room, the wallet or a ticket: the list and balance may have moved.
        if (loadedOnce) lifecycleScope.launch {
            // Reloads the list and the balance together after returning from another screen.
            refreshLiveFeed(this@LiveClassesActivity)
            loadWalletBalance(); paintWallet()
        }
    }

    override fun onDestroy() {
        // Closing the subscription stops table events from scheduling reloads on a destroyed
        // screen.
        realtimeSub?.close()
        realtimeSub = null
        super.onDestroy()
    }

    internal fun toast(msg: String) = Ui.toast(this, msg)

    /** Everything the lobby and the create form need, side by side. */
    private suspend fun loadAll() {
        // The seven loaders run at the same time. `joinAll` returns only once each job has ended,
        // so `loadedOnce` and the realtime hookup always come after them.
        listOf(
            lifecycleScope.launch { refreshFeed() },
            lifecycleScope.launch { loadWalletBalance(); paintWallet() },
            lifecycleScope.launch { loadSubscription() },
            lifecycleScope.launch { loadMicSeconds() },
            lifecycleScope.launch { loadMinTicketPrices() },
            lifecycleScope.launch { loadPlatformFee() },
            lifecycleScope.launch { loadPaymentsEnabled() },
        ).joinAll()
    }

    private fun scheduleFeedRefresh() {
        feedReload?.cancel()
        // A debounce: events 200 ms apart each cancel the previous job, so only one reload runs,
        // 600 ms after the last event.
        feedReload = lifecycleScope.launch { delay(600); refreshLiveFeed(this@LiveClassesActivity) }
    }

    // ── Lobby ───────────────────────────────────────────────────────────

    private fun buildUi(): View {
        val root = vbox().apply { setBackgroundColor(Color.parseColor(BG)) }
        val top = hbox().apply { setPadding(dp(12), dp(12), dp(12), dp(8)) }
        top.addView(iconButton(R.drawable.legal_ic_back, desc = "Back") { finish() })
        top.addView(label("Live classes", 20f, bold = true).apply {
            layoutParams = lp(0, WRAP, 1f).m(this@LiveClassesActivity, 12, 0, 0, 0)
        })
        top.addView(iconButton(R.drawable.lc_ic_settings, desc = "Live class settings") { openSettingsPage() })
        root.addView(top)

        val content = vbox().apply { setPadding(dp(16), dp(4), dp(16), dp(24)) }

        // Wallet balance: tickets are paid from it.
        walletText = label(naira(wallet), 18f, bold = true)
        content.addView(hbox().apply {
            background = shape("#1A1528", 18, "#2E2547")
            setPadding(dp(14), dp(12), dp(14), dp(12))
            addView(icon(R.drawable.lc_ic_wallet, "#B388FF", 24))
            addView(vbox().apply {
                addView(label("Wallet balance", 12f, MUTED))
                addView(walletText.apply { layoutParams = lp(WRAP, WRAP).m(this@LiveClassesActivity, 0, 4, 0, 0) })
            }, lp(0, WRAP, 1f).m(this@LiveClassesActivity, 12, 0, 0, 0))
            addView(label("Open", 13f, "#B388FF", bold = true))
            isClickable = true
            // The wallet screen can change the balance; `onResume` reloads it on the way back.
            setOnClickListener { startActivity(Intent(this@LiveClassesActivity, WalletActivity::class.java)) }
        }, lp(MATCH, WRAP))

        content.addView(primaryButton("Go live") { openCreateSheet() }.apply {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.lc_ic_live, 0, 0, 0)
            compoundDrawablePadding = dp(8)
            setPadding(dp(16), 0, dp(16), 0)
            layoutParams = lp(MATCH, dp(50)).m(this@LiveClassesActivity, 0, 14, 0, 0)
        })

        content.addView(sectionLabel("Live now").apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dp(20) })
        feedStatus = label("Loading…", 13.5f, MUTED).apply {
            gravity = Gravity.CENTER
            layoutParams = lp(MATCH, WRAP).m(this@LiveClassesActivity, 0, 24, 0, 24)
        }
        content.addView(feedStatus)
        feedBox = vbox()
        content.addView(feedBox, lp(MATCH, WRAP))

        refresh = SwipeRefreshLayout(this).apply {
            setColorSchemeColors(Color.parseColor("#8C36FF"))
            addView(NestedScrollView(this@LiveClassesActivity).apply { addView(content) })
            // Pull-to-refresh reloads the feed and then the balance, and stops the spinner only
            // after both have finished.
            setOnRefreshListener {
                lifecycleScope.launch {
                    refreshLiveFeed(this@LiveClassesActivity)
                    loadWalletBalance(); paintWallet()
                    isRefreshing = false
                }
            }
        }
        root.addView(refresh, lp(MATCH, 0, 1f))
        return root
    }

    private fun paintWallet() { walletText.text = naira(wallet) }

    /** Reloads the classes that are live now and redraws the list. */
    internal suspend fun refreshFeed() {
        // On failure the cards already shown stay in place. The error message appears only when
        // the list is empty.
        val classes = try {
            LiveRepository.loadLive(this)
        } catch (e: Exception) {
            if (Ui.handleSessionExpired(this, e)) return
            if (feedBox.childCount == 0) {
                feedStatus.visibility = View.VISIBLE
                feedStatus.text = Net.message(e, "Couldn't load live classes. Pull down to retry.")
            }
            return
        }
        // A successful load rebuilds every card. The status label shows its "No live classes" text
        // only when the list came back empty.
        feedBox.removeAllViews()
        feedStatus.visibility = if (classes.isEmpty()) View.VISIBLE else View.GONE
        feedStatus.text = "No live classes right now.\nTap Go live to start one."
        classes.forEach { feedBox.addView(classCard(it)) }
    }

    private fun classCard(c: LiveRepository.LiveClass): View {
        val ctx = this
        val host = c.host
        return vbox().apply {
            background = shape("#1A1528", 18, "#2E2547")
            setPadding(dp(14), dp(14), dp(14), dp(14))
            layoutParams = lp(MATCH, WRAP).m(ctx, 0, 0, 0, 12)
            addView(hbox().apply {
                // With no host data the card shows "?" initials and the name "Host".
                addView(AvatarView(ctx, 40).apply { set(host?.avatarUrl, host?.initials ?: "?") })
                addView(vbox().apply {
                    addView(label(host?.name ?: "Host", 14f, bold = true, maxLines = 1))
                    // Blank parts are left out, so a host with only a username reads "@name" with
                    // no separator. With neither part set, the line is not added.
                    val line = listOfNotNull(
                        host?.username?.takeIf { it.isNotBlank() }?.let { "@$it" },
                        host?.school?.takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                    if (line.isNotEmpty()) addView(label(line, 12f, MUTED, maxLines = 1).apply {
                        layoutParams = lp(MATCH, WRAP).m(ctx, 0, 3, 0, 0)
                    })
                }, lp(0, WRAP, 1f).m(ctx, 10, 0, 8, 0))
                addView(chip("LIVE", "#FF3B5C", "#FFFFFF"))
            })
            addView(label(c.topic, 16.5f, bold = true, maxLines = 2).apply {
                layoutParams = lp(MATCH, WRAP).m(ctx, 0, 12, 0, 0)
            })
            if (c.description.isNotBlank()) addView(label(c.description, 13f, "#C9C3DC", maxLines = 2).apply {
                layoutParams = lp(MATCH, WRAP).m(ctx, 0, 6, 0, 0)
            })
            addView(hbox().apply {
                layoutParams = lp(MATCH, WRAP).m(ctx, 0, 12, 0, 0)
                addView(icon(R.drawable.lc_ic_people, MUTED, 16))
                addView(label("${c.viewerCount}", 12f, MUTED), lp(WRAP, WRAP).m(ctx, 4, 0, 12, 0))
                addView(icon(R.drawable.lc_ic_time, MUTED, 16))
                addView(label(timeAgoLive(c.startedAt), 12f, MUTED, maxLines = 1), lp(0, WRAP, 1f).m(ctx, 4, 0, 8, 0))
                if (c.inviteOnly) addView(chip("Invite only", "#262036", "#B388FF"), lp(WRAP, WRAP).m(ctx, 0, 0, 6, 0))
                // Paid classes show their ticket price in a gold chip; all others show "Free".
                addView(if (c.isPaid) chip(naira(c.ticketPrice), "#33FFC107", "#FFC107") else chip("Free", "#2600C853", "#69F0AE"))
            })
            isClickable = true
            setOnClickListener { openClass(c) }
        }
    }

    /** Host → back into the room as host; invite-only → invitees only; paid → ticket first. */
    private fun openClass(c: LiveRepository.LiveClass) {
        // The host goes straight back in as host, with no invite or ticket checks.
        if (c.hostId == SessionStore.userId(this)) { LiveRoomActivity.open(this, c.id, true); return }
        lifecycleScope.launch {
            try {
                // The invite check runs before the ticket check, so a viewer who isn't invited
                // never sees the ticket sheet.
                if (c.inviteOnly && !LiveRepository.isInvited(this@LiveClassesActivity, c.id)) {
                    toast("This class is invite-only"); return@launch
                }
                // A paid class priced at 0, or a viewer who already holds a ticket, goes straight
                // into the room.
                if (c.isPaid && c.ticketPrice > 0 && !LiveRepository.hasTicket(this@LiveClassesActivity, c.id)) {
                    openTicketSheet(c); return@launch
                }
                LiveRoomActivity.open(this@LiveClassesActivity, c.id, false)
            } catch (e: Exception) {
                // Expired sessions are handled by `Ui`; any other error becomes a toast.
                if (!Ui.handleSessionExpired(this@LiveClassesActivity, e)) toast(Net.message(e, "Couldn't open this class"))
            }
        }
    }

    /** Ticket sheet: a listen-only preview of the room, the price against the wallet, and pay. */
    private fun openTicketSheet(c: LiveRepository.LiveClass) {
        sheet { box, d ->
            box.addView(sheetTitle(c.topic, "Hosted by ${c.host?.name ?: "a student"}"))
            val renderer = TextureViewRenderer(this)
            val status = label("Connecting preview…", 13f, MUTED).apply { gravity = Gravity.CENTER }
            box.addView(FrameLayout(this).apply {
                background = shape("#000000", 16)
                clipToOutline = true
                addView(renderer, FrameLayout.LayoutParams(MATCH, MATCH))
                addView(status, FrameLayout.LayoutParams(MATCH, MATCH))
            }, lp(MATCH, dp(190)).m(this, 0, 4, 0, 12))

            box.addView(priceRow("Ticket", naira(c.ticketPrice)))
            box.addView(priceRow("Your wallet", naira(wallet)))
            // Worked out once when the sheet opens. `TicketPayAction` receives this value, not a
            // live comparison.
            val insufficient = wallet < c.ticketPrice
            if (insufficient) box.addView(label("Your balance is too low for this ticket.", 12.5f, "#FFC107").apply {
                layoutParams = lp(MATCH, WRAP).m(this@LiveClassesActivity, 0, 8, 0, 0)
            })
            box.addView(primaryButton("Pay ${naira(c.ticketPrice)} and join", TicketPayAction(this, insufficient, c, d)).apply {
                layoutParams = lp(MATCH, dp(50)).m(this@LiveClassesActivity, 0, 16, 0, 8)
            })
            box.addView(ghostButton("Not now") { d.dismiss() })

            // The preview engine streams into `renderer`, and its listener writes progress into
            // `status`.
            val engine = LiveVideoEngine(this, lifecycleScope, TicketPreviewListener(this, status))
            engine.bind(renderer)
            val preview = lifecycleScope.launch { PreviewConnector(this@LiveClassesActivity, c, engine, status).connect() }
            // Dismissing the sheet cancels a connection still in progress and releases the engine,
            // so the preview stops with the sheet.
            d.setOnDismissListener { preview.cancel(); engine.release() }
        }.show()
    }

    private fun priceRow(name: String, value: String): View = hbox().apply {
        layoutParams = lp(MATCH, WRAP).m(this@LiveClassesActivity, 0, 4, 0, 4)
        addView(label(name, 14f, MUTED), lp(0, WRAP, 1f))
        addView(label(value, 14f, bold = true))
    }

    // ── Go live ─────────────────────────────────────────────────────────

    /** The create sheet: the plan check (CreateSheetLoader), then the form. */
    private fun openCreateSheet() {
        // Resetting here means each new sheet starts public with nobody invited, whatever the last
        // sheet left behind.
        createVisibility = "public"
        invitees = emptyList()
        sheet { box, d ->
            box.addView(hbox().apply {
                addView(sheetTitle("Go live", "Start a live class now"), lp(0, WRAP, 1f))
                addView(iconButton(R.drawable.lc_ic_settings, desc = "Live class settings", onClick = openSettingsAction()))
            })
            val body = vbox()
            body.addView(label("Checking your plan…", 13.5f, MUTED), lp(WRAP, WRAP).m(this, 0, 14, 0, 14))
            box.addView(body, lp(MATCH, WRAP))
            // `CreateSheetLoader` runs the plan check into `body`. `buildCreateForm` starts by
            // clearing `body`, which removes the "Checking your plan…" placeholder.
            lifecycleScope.launch { CreateSheetLoader(this@LiveClassesActivity, body, d).run() }
        }.show()
    }

    /** The create form for [sub]: topic, description, who can join, tickets, Go live. */
    internal fun buildCreateForm(body: LinearLayout, dialog: BottomSheetDialog, sub: LiveRepository.Sub) {
        // Clears the placeholder, or an earlier form, before the fields are added.
        body.removeAllViews()
        val ctx = this
        body.addView(label(planLine(sub), 12.5f, "#B388FF").apply {
            background = shape("#1F1B2E", 12)
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }, lp(MATCH, WRAP).m(ctx, 0, 4, 0, 0))

        body.addView(sectionLabel("Topic"))
        val topic = field("What are you teaching?")
        body.addView(topic, lp(MATCH, WRAP))
        body.addView(sectionLabel("Description (optional)"))
        val desc = field("A line about the class", multiline = true)
        body.addView(desc, lp(MATCH, WRAP))

        // Who can join
        body.addView(sectionLabel("Who can join"))
        val optPublic = visibilityOption("Public")
        val optInvite = visibilityOption("Invite only")
        body.addView(hbox().apply {
            addView(optPublic, lp(0, dp(44), 1f))
            addView(optInvite, lp(0, dp(44), 1f).m(ctx, 8, 0, 0, 0))
        }, lp(MATCH, WRAP))
        val inviteCount = label("", 13.5f)
        val inviteRow = hbox().apply {
            background = shape("#1F1B2E", 14, "#2E2547")
            setPadding(dp(14), dp(12), dp(14), dp(12))
            addView(icon(R.drawable.lc_ic_person_add, "#B388FF", 20))
            addView(inviteCount, lp(0, WRAP, 1f).m(ctx, 10, 0, 0, 0))
            addView(label("Edit", 13f, "#B388FF", bold = true))
            isClickable = true
            // The picker works from the current `invitees`, and the refresher updates the count
            // line when it closes.
            setOnClickListener { openInvitePage(sub, InviteCountRefresher(inviteCount, ctx)) }
        }
        body.addView(inviteRow, lp(MATCH, WRAP).m(ctx, 0, 8, 0, 0))
        // One listener serves both options; `onVisibilityClicked` tells them apart by checking
        // which view was tapped.
        val onVisibility = VisibilityClickListener(this, sub, optPublic, optInvite, inviteRow, inviteCount)
        optPublic.setOnClickListener(onVisibility)
        optInvite.setOnClickListener(onVisibility)
        // Paints the state reset by `openCreateSheet`: public selected and the invite row hidden.
        paintVisibility(this, optPublic, optInvite, inviteRow, inviteCount)

        // Tickets
        body.addView(sectionLabel("Tickets"))
        val paidSwitch = switchView()
        body.addView(hbox().apply {
            addView(vbox().apply {
                addView(label("Paid class", 14.5f, bold = true))
                addView(label("Viewers buy a ticket from their wallet", 12f, MUTED).apply {
                    layoutParams = lp(MATCH, WRAP).m(ctx, 0, 3, 0, 0)
                })
            }, lp(0, WRAP, 1f))
            addView(paidSwitch)
        }, lp(MATCH, WRAP))
        if (!paymentsOn) body.addView(label("Paid live classes are paused for now. You can still go live for free.", 12.5f, "#FFC107").apply {
            layoutParams = lp(MATCH, WRAP).m(ctx, 0, 6, 0, 0)
        })
        val gate = vbox()
        body.addView(gate, lp(MATCH, WRAP).m(ctx, 0, 8, 0, 0))
        // A plan with no entry in `minPrices` gets 0.0, and the hint then leaves out the minimum.
        val minPrice = minPrices[sub.plan] ?: 0.0
        val price = field(if (minPrice > 0) "Ticket price (at least ${naira(minPrice)})" else "Ticket price").apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val breakdown = label("", 12.5f, MUTED).apply { layoutParams = lp(MATCH, WRAP).m(ctx, 0, 6, 0, 0) }
        val priceBox = vbox().apply {
            visibility = View.GONE
            addView(price, lp(MATCH, WRAP))
            addView(breakdown)
        }
        body.addView(priceBox, lp(MATCH, WRAP).m(ctx, 0, 8, 0, 0))
        // The breakdown follows every edit of the price. The first call fills it in before
        // anything is typed.
        price.addTextChangedListener(BreakdownWatcher(price, this, breakdown))
        updateBreakdown(price, this, breakdown)
        // Set before `paintGate` runs, so when the gate unchecks the switch the price box is
        // hidden as well.
        paidSwitch.setOnCheckedChangeListener { _, on -> priceBox.visibility = if (on) View.VISIBLE else View.GONE }
        // Can disable and uncheck the switch when the plan or the host request doesn't allow paid
        // classes.
        paintGate(gate, paidSwitch, sub, this)

        // Shared with `GoLiveAction` so it can tell when a go-live attempt is already running.
        val busy = Ref.BooleanRef()
        body.addView(primaryButton("Go live", GoLiveAction(busy, topic, paidSwitch, sub, price, this, minPrice, desc, dialog)).apply {
            layoutParams = lp(MATCH, dp(50)).m(ctx, 0, 20, 0, 8)
        })
        body.addView(ghostButton("Cancel", onClick = dismissAction(dialog)))
    }

    private fun planLine(sub: LiveRepository.Sub): String = buildString {
        // For example, 1 stream remaining reads "1 stream left" and 3 reads "3 streams left".
        append("${sub.displayName} plan · up to ${sub.maxViewers} viewers · ${sub.maxDurationMinutes} min")
        append(" · ${sub.streamsRemaining} stream${if (sub.streamsRemaining == 1) "" else "s"} left")
    }

    private fun visibilityOption(text: String): TextView = label(text, 14f, bold = true).apply {
        gravity = Gravity.CENTER
        isClickable = true
    }

    /** Full-screen page (invite picker, settings): a close bar and a body that fills the rest. */
    private fun page(title: String, build: (body: LinearLayout, dialog: Dialog) -> Unit): Dialog {
        // A full-screen themed dialog, so the page covers the lobby without starting a new
        // activity.
        val dialog = Dialog(this, android.R.style.Theme_Material_NoActionBar)
        val root = vbox().apply { setBackgroundColor(Color.parseColor(BG)) }
        root.addView(hbox().apply {
            setPadding(dp(12), dp(12), dp(12), dp(8))
            // Uses `cancel()`, not `dismiss()`, so the page's cancel listener runs; the invite
            // picker relies on this to discard its changes.
            addView(iconButton(R.drawable.lc_ic_close, desc = "Close") { dialog.cancel() })
            addView(label(title, 18f, bold = true), lp(0, WRAP, 1f).m(this@LiveClassesActivity, 12, 0, 0, 0))
        })
        val body = vbox().apply { setPadding(dp(18), dp(4), dp(18), dp(18)) }
        root.addView(body, lp(MATCH, 0, 1f))
        // The caller fills `body` before the content is set. The dialog is returned unshown, for
        // the caller to show.
        build(body, dialog)
        dialog.setContentView(root)
        return dialog
    }

    /** Invite picker: search people, tap to pick (up to the plan's viewers), Done keeps them. */
    internal fun openInvitePage(sub: LiveRepository.Sub, onDone: () -> Unit) {
        // A working copy keyed by person id, in the order people were picked. `invitees` stays
        // unchanged until Done.
        val chosen = LinkedHashMap<String, LiveRepository.Person>()
        invitees.forEach { chosen[it.id] = it }
        page("Invite people") { body, dialog ->
            body.addView(label("Only the people you invite can join. Up to ${sub.maxViewers} on your plan.", 12.5f, MUTED))
            val search = field("Search by name, username or school").apply {
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.lc_ic_search, 0, 0, 0)
                compoundDrawablePadding = dp(8)
            }
            body.addView(search, lp(MATCH, WRAP).m(this, 0, 12, 0, 8))
            val results = vbox()
            body.addView(NestedScrollView(this).apply { addView(results) }, lp(MATCH, 0, 1f))
            body.addView(primaryButton("Done", InvitePageDone(this, chosen, dialog, onDone)).apply {
                layoutParams = lp(MATCH, dp(50)).m(this@LiveClassesActivity, 0, 10, 0, 0)
            })
            // Closing or going back discards the picks, but `onDone` still runs so the form
            // repaints.
            dialog.setOnCancelListener { finishWith(this, chosen, dialog, onDone, true) }

            var job: Job? = null
            fun runSearch(q: String) {
                // Each keystroke cancels the pending search, and the 300 ms delay means only a
                // pause in typing reaches the network.
                job?.cancel()
                job = lifecycleScope.launch {
                    delay(300)
                    val found = try {
                        LiveRepository.searchPeople(this@LiveClassesActivity, q)
                    } catch (e: Exception) {
                        if (Ui.handleSessionExpired(this@LiveClassesActivity, e)) return@launch
                        results.removeAllViews()
                        // A failed search replaces the results with a message; the picks made so
                        // far stay in `chosen`.
                        results.addView(label(Net.message(e, "Couldn't search right now."), 13f, MUTED), lp(MATCH, WRAP).m(this@LiveClassesActivity, 0, 14, 0, 0))
                        return@launch
                    }
                    results.removeAllViews()
                    if (found.isEmpty()) results.addView(label("No one found.", 13f, MUTED).apply { gravity = Gravity.CENTER },
                        lp(MATCH, WRAP).m(this@LiveClassesActivity, 0, 14, 0, 0))
                    found.forEachIndexed { i, p -> results.addView(pickerRow(chosen, p, i)) }
                }
            }
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { runSearch(s?.toString()?.trim() ?: "") }
            })
            // Runs once with an empty query, so the list is filled before anything is typed.
            runSearch("")
        }.show()
    }

    private fun pickerRow(chosen: LinkedHashMap<String, LiveRepository.Person>, p: LiveRepository.Person, index: Int): View {
        val ctx = this
        val nameView = label(p.name, 14f, bold = true, maxLines = 1)
        val statusView = label("", 12f, MUTED, maxLines = 1)
        val check = FrameLayout(this)
        // People picked earlier appear checked as soon as the row is drawn.
        paintInviteRow(chosen, p, check, statusView)
        return hbox().apply {
            setPadding(0, dp(8), 0, dp(8))
            addView(AvatarView(ctx, 40).apply { set(p.avatarUrl, p.initials) })
            addView(vbox().apply {
                addView(nameView)
                addView(statusView, lp(MATCH, WRAP).m(ctx, 0, 3, 0, 0))
            }, lp(0, WRAP, 1f).m(ctx, 10, 0, 8, 0))
            addView(check, lp(dp(26), dp(26)))
            isClickable = true
            setOnClickListener(InvitePageClickListener(chosen, p, index, ctx, check, nameView, statusView))
        }
    }

    // ── Host request ────────────────────────────────────────────────────

    /** Request to host paid classes: phone, WhatsApp, age and a selfie; [onSent] after it's sent. */
    internal fun openHostRequestSheet(onSent: () -> Unit) {
        sheet { box, d ->
            box.addView(sheetTitle("Host paid classes", "Velrotra reviews every request before you can sell tickets."))
            box.addView(sectionLabel("Phone number"))
            val phone = field("e.g. 0803 123 4567").apply { inputType = InputType.TYPE_CLASS_PHONE }
            box.addView(phone, lp(MATCH, WRAP))
            box.addView(sectionLabel("WhatsApp number (optional)"))
            val whats = field("If different from your phone").apply { inputType = InputType.TYPE_CLASS_PHONE }
            box.addView(whats, lp(MATCH, WRAP))
            box.addView(sectionLabel("Age"))
            val age = field("Your age").apply { inputType = InputType.TYPE_CLASS_NUMBER }
            box.addView(age, lp(MATCH, WRAP))
            box.addView(sectionLabel("Verification photo"))
            val preview = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = shape("#1F1B2E", 14, "#2E2547")
                clipToOutline = true
                setImageResource(R.drawable.lc_ic_camera)
                // Reopening the sheet shows the selfie already taken, in place of the camera icon.
                selfieUri?.let { setImageURI(it) }
            }
            box.addView(hbox().apply {
                addView(preview, lp(dp(72), dp(72)))
                addView(vbox().apply {
                    addView(label("A clear selfie of your face, taken now.", 12.5f, MUTED))
                    addView(ghostButton("Take photo", onClick = OpenCamAction(this@LiveClassesActivity, preview)).apply {
                        layoutParams = lp(MATCH, dp(42)).m(this@LiveClassesActivity, 0, 8, 0, 0)
                    })
                }, lp(0, WRAP, 1f).m(this@LiveClassesActivity, 12, 0, 0, 0))
            }, lp(MATCH, WRAP))
            // Shared with `HostRequestSend` so it can tell when a send is already running.
            val sending = Ref.BooleanRef()
            box.addView(primaryButton("Send request", HostRequestSend(this, phone, age, whats, d, onSent, sending)).apply {
                layoutParams = lp(MATCH, dp(50)).m(this@LiveClassesActivity, 0, 18, 0, 8)
            })
            box.addView(ghostButton("Cancel", onClick = HostRequestDismiss(d)))
        }.show()
    }

    /** Opens the camera for the selfie, writing into a fresh file of the cache folder. */
    internal fun launchCamera() {
        // The timestamp makes each shot a new file, so an earlier selfie isn't overwritten while
        // the camera runs.
        val file = File(cacheDir, "live_selfie_${System.currentTimeMillis()}.jpg")
        // Must be set before launching, because the result callback reads it to find the photo.
        pendingSelfie = file
        try {
            takePicture.launch(FileProvider.getUriForFile(this, FILE_AUTHORITY, file))
        } catch (e: Exception) {
            // If building the URI or starting the camera fails, the pending file is forgotten so a
            // later result can't claim it.
            pendingSelfie = null
            toast("Couldn't open the camera")
        }
    }

    // ── Settings ────────────────────────────────────────────────────────

    /** Live class settings: how long an approved student keeps the mic. The page opens once the
     *  saved value is loaded, so a choice made on it is never overwritten by the load. */
    internal fun openSettingsPage() {
        lifecycleScope.launch {
            // Starts at the value already loaded. The loader may replace it with the saved one.
            val selected = Ref.IntRef().apply { element = micSeconds }
            SettingsMicSecondsLoader(selected, this@LiveClassesActivity).load()
            // The loader swallows cancellation too; a screen closed meanwhile opens no page.
            ensureActive()
            showSettingsPage(selected)
        }
    }

    private fun showSettingsPage(selected: Ref.IntRef) {
        page("Live class settings") { body, dialog ->
            body.addView(sectionLabel("Mic time per speaker"))
            body.addView(label("When you let a student speak, their mic turns off after this long.", 12.5f, MUTED).apply {
                layoutParams = lp(MATCH, WRAP).m(this@LiveClassesActivity, 0, 0, 0, 12)
            })
            val grid = vbox()
            body.addView(grid, lp(MATCH, WRAP))
            val custom = field("Custom (minutes)").apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
            body.addView(custom, lp(MATCH, WRAP).m(this, 0, 4, 0, 0))
            // Typing a custom value changes `selected` and redraws the preset grid.
            custom.addTextChangedListener(CustomDurationWatcher(selected, grid, this, custom))
            // A preset lights up in the grid; any other value shows as minutes in the custom field.
            fun showValue() {
                val secs = selected.element
                // A value that isn't a preset shows in the custom field in minutes. For example,
                // 300 s shows "5" and 90 s shows "1.5".
                if (LiveConfig.MIC_PRESETS.none { it == secs })
                    custom.setText((secs / 60.0).let { m -> if (m % 1.0 == 0.0) m.toInt().toString() else m.toString() })
                else MicPresetGrid.render(grid, this, selected, custom)
            }
            showValue()
            // An empty view with weight 1 pushes the Save button to the bottom of the page.
            body.addView(View(this), lp(MATCH, 0, 1f))
            val saving = Ref.BooleanRef()
            body.addView(primaryButton("Save") { SaveSettingsClick(saving, selected, this, dialog).invoke() })
        }.show()
    }

    companion object {
        internal const val FILE_AUTHORITY = "com.velrotra.app.fileprovider"
        internal const val BG = "#0E0A18"
        internal const val MUTED = "#9C97B0"

        /** The ticket price against the platform fee: what viewers pay and what the host keeps. */
        internal fun updateBreakdown(price: EditText, activity: LiveClassesActivity, breakdown: TextView) {
            // An empty or unparsable price counts as 0, which shows the fee rule instead of a
            // breakdown.
            val p = price.text.toString().toDoubleOrNull() ?: 0.0
            val fee = activity.fee
            breakdown.text = if (p <= 0) {
                // A "fixed" fee shows as an amount; any other type shows as a percent, so 15.0
                // reads "15%" and 12.5 reads "12.5%".
                val cut = if (fee.type == "fixed") naira(fee.fixed)
                else (if (fee.percent % 1.0 == 0.0) fee.percent.toInt().toString() else fee.percent.toString()) + "%"
                "Velrotra's fee is $cut per ticket."
            } else {
                // For example, with p = 1000 and a fee of 150 it reads "Ticket … 1000 · Fee … 150
                // · You get … 850", each amount formatted by `naira`.
                val f = fee.of(p)
                "Ticket ${naira(p)} · Fee ${naira(f)} · You get ${naira(p - f)}"
            }
        }

        /** The paid-class gate: the plan, then Velrotra's approval of the host request. */
        internal fun paintGate(gate: LinearLayout, paidSwitch: SwitchCompat, plan: LiveRepository.Sub, activity: LiveClassesActivity) {
            gate.removeAllViews()
            fun note(text: String, color: String = MUTED) = gate.addView(activity.label(text, 12.5f, color).apply {
                layoutParams = lp(MATCH, WRAP).m(activity, 0, 0, 0, 8)
            })
            // Paid classes need both the plan's permission and an approved host request.
            val allowed = plan.canHostPaid && activity.hostRequest == "approved"
            paidSwitch.isEnabled = allowed
            // Unchecking here also hides the price box, through the switch's change listener.
            if (!allowed) paidSwitch.isChecked = false
            when {
                !plan.canHostPaid -> note("Your ${plan.displayName} plan hosts free classes only.")
                // Only the approved case hides the whole gate, since there is nothing to explain.
                activity.hostRequest == "approved" -> gate.visibility = View.GONE
                activity.hostRequest == "pending" -> note("Your request to host paid classes is being reviewed.", "#FFC107")
                activity.hostRequest == "rejected" -> {
                    note("Your last request to host paid classes wasn't approved.", "#FF5C8A")
                    gate.addView(activity.ghostButton("Request again", onClick = GateSheetRetryAction(activity, gate, paidSwitch, plan)))
                }
                else -> {
                    note("Paid classes need Velrotra's approval first.")
                    gate.addView(activity.ghostButton("Request approval", onClick = GateSheetAction(activity, gate, paidSwitch, plan)))
                }
            }
            // Shows the gate again in case an earlier paint, while approved, had hidden it.
            if (!allowed) gate.visibility = View.VISIBLE
        }

        /** Public or invite-only; choosing invite-only with nobody picked opens the picker. */
        internal fun onVisibilityClicked(
            activity: LiveClassesActivity, sub: LiveRepository.Sub, optPublic: TextView, optInvite: TextView,
            inviteRow: LinearLayout, inviteCount: TextView, view: View,
        ) {
            // Compared by identity, so any view other than `optInvite` selects public.
            activity.createVisibility = if (view === optInvite) "invite_only" else "public"
            paintVisibility(activity, optPublic, optInvite, inviteRow, inviteCount)
            // The picker opens only when switching to invite-only with nobody picked yet; existing
            // invitees are kept as they are.
            if (activity.createVisibility == "invite_only" && activity.invitees.isEmpty())
                activity.openInvitePage(sub, VisibilityPaintAction(activity, optPublic, optInvite, inviteRow, inviteCount))
        }

        internal fun paintVisibility(
            activity: LiveClassesActivity, optPublic: TextView, optInvite: TextView,
            inviteRow: LinearLayout, inviteCount: TextView,
        ) {
            val invite = activity.createVisibility == "invite_only"
            for ((v, on) in listOf(optPublic to !invite, optInvite to invite)) {
                v.background = if (on) activity.shape("#8C36FF", 14) else activity.shape("#1F1B2E", 14, "#2E2547")
                v.setTextColor(Color.parseColor(if (on) "#FFFFFF" else "#C9C3DC"))
            }
            // The invite row shows only for invite-only, and its count is refreshed on every
            // paint.
            inviteRow.visibility = if (invite) View.VISIBLE else View.GONE
            InviteCountRefresher(inviteCount, activity)()
        }
    }
}

/** Buys the ticket for [c] from the wallet and opens the room ([PayTicketTask]). */
internal suspend fun payTicket(activity: LiveClassesActivity, c: LiveRepository.LiveClass, sheet: BottomSheetDialog) =
    PayTicketTask(activity, c, sheet).pay()

/** A tap on a person of the invite picker: picks or unpicks them, within the plan's limit. */
internal fun openInvitePageRowClick(
    chosen: LinkedHashMap<String, LiveRepository.Person>, person: LiveRepository.Person, index: Int,
    activity: LiveClassesActivity, layout: FrameLayout, nameView: TextView, statusView: TextView, view: View,
) {
    // A tap on someone already picked removes them, and removing is never limited.
    if (chosen.containsKey(person.id)) chosen.remove(person.id)
    else {
        val limit = activity.sub?.maxViewers ?: 0
        // A limit of 0 means no cap. With a limit of 10 and 10 already picked, the 11th tap shows
        // the toast and adds no one.
        if (limit in 1..chosen.size) { activity.toast("You've reached your plan's limit of $limit people"); return }
        chosen[person.id] = person
    }
    paintInviteRow(chosen, person, layout, statusView)
    // Picked people's names turn purple and return to white when unpicked.
    nameView.setTextColor(Color.parseColor(if (chosen.containsKey(person.id)) "#B388FF" else "#FFFFFF"))
}

/** The check circle and status line of one invite picker row. */
private fun paintInviteRow(
    chosen: Map<String, LiveRepository.Person>, p: LiveRepository.Person, check: FrameLayout, statusView: TextView,
) {
    val ctx = check.context
    val on = chosen.containsKey(p.id)
    check.removeAllViews()
    // A filled purple circle with a check when picked; otherwise an empty ring.
    check.background = if (on) ctx.shape("#8C36FF", 13) else ctx.shape("#00000000", 13, "#6F6985", 2)
    if (on) check.addView(ctx.icon(R.drawable.lc_ic_check, "#FFFFFF", 16).apply {
        layoutParams = FrameLayout.LayoutParams(ctx.dp(16), ctx.dp(16), Gravity.CENTER)
    })
    // Picked rows read "Invited". Other rows show the username and school, leaving out blank
    // parts.
    statusView.text = if (on) "Invited" else listOfNotNull(
        p.username.takeIf { it.isNotBlank() }?.let { "@$it" }, p.school.takeIf { it.isNotBlank() },
    ).joinToString(" · ")
}

/** Closes the invite picker; unless [discard], the picked people become the invitees. */
internal fun finishWith(
    activity: LiveClassesActivity, chosen: LinkedHashMap<String, LiveRepository.Person>, dialog: Dialog,
    onDone: () -> Unit, discard: Boolean,
) {
    // On discard the earlier `invitees` stay. Otherwise the picks replace them in the order they
    // were made.
    if (!discard) activity.invitees = chosen.values.toList()
    dialog.dismiss()
    // Called in both cases, so the caller's count or visibility repaint always happens after the
    // picker closes.
    onDone()
}
