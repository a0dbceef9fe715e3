/*
 * Builds the dashboard's four tab screens (phone status, location history, settings, support
 * tickets) and the small layout helpers they share. Each tab keeps its screen state in remembered
 * MutableStates. It loads server data through LostGuardRepository in a LaunchedEffect when it
 * enters composition, then writes the results back into those states so the UI recomposes. Button
 * actions run repository calls in the tab's coroutine scope and report the outcome as a one-line
 * message, shown only once it is non-blank. Settings also writes several local stores directly and
 * reschedules the heartbeat after a successful policy save. Support replaces its ticket list with
 * one ticket's thread while a ticket is open.
 */
package sbs.bluetech.lostguard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import sbs.bluetech.lostguard.data.HeartbeatResponse
import sbs.bluetech.lostguard.data.LostGuardRepository
import sbs.bluetech.lostguard.data.OwnerLocation
import sbs.bluetech.lostguard.data.ReferralSummary
import sbs.bluetech.lostguard.data.TicketMessage
import sbs.bluetech.lostguard.data.TicketResponse
import sbs.bluetech.lostguard.data.TrackingPolicyResponse
import sbs.bluetech.lostguard.data.TrackingPolicyUpdateBody
import sbs.bluetech.lostguard.recovery.LostModeController
import sbs.bluetech.lostguard.recovery.PeriodicTrackingConsent
import sbs.bluetech.lostguard.recovery.RecoveryPolicy
import sbs.bluetech.lostguard.recovery.RecoveryRingtone
import sbs.bluetech.lostguard.recovery.RecoverySecretStore
import sbs.bluetech.lostguard.recovery.TrackingPolicySnapshot
import sbs.bluetech.lostguard.recovery.planMode
import sbs.bluetech.lostguard.recovery.planTier
import sbs.bluetech.lostguard.recovery.scheduleHeartbeat
import sbs.bluetech.lostguard.recovery.syncSmsRecoveryConfig
import sbs.bluetech.lostguard.security.AutoStartHealth
import sbs.bluetech.lostguard.security.BiometricUnlock
import sbs.bluetech.lostguard.security.DeviceAdminController
import sbs.bluetech.lostguard.security.DeviceAdminState
import sbs.bluetech.lostguard.update.AppUpdateChecker
import sbs.bluetech.lostguard.update.AppUpdateInfo

/**
 * The setup steps that keep protection working when someone tries to cut the phone off; each is
 * checked elsewhere in the app.
 */
private val NetworkLockGuide = listOf(
    NetworkLockGuideSection(
        "مدیر دستگاه",
        "در زبانه نمای کلی، مدیر دستگاه را فعال کنید تا قفل کردن گوشی از راه دور ممکن باشد.",
    ),
    NetworkLockGuideSection(
        "اجرای خودکار",
        "در تنظیمات گوشی، اجرای خودکار این برنامه را مجاز کنید تا پس از روشن شدن دوباره، محافظت ادامه یابد.",
    ),
    NetworkLockGuideSection(
        "اعلان‌ها",
        "اجازه نمایش اعلان را بدهید تا پیام حالت گم‌شده روی صفحه دیده شود.",
    ),
    NetworkLockGuideSection(
        "موقعیت در همه زمان‌ها",
        "در مجوز موقعیت مکانی، «همیشه مجاز» را انتخاب کنید تا موقعیت در پس‌زمینه هم گرفته شود.",
    ),
)

@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // Every screen in the app is wrapped in this column, so each one scrolls vertically on its
    // own, with 16dp padding and 8dp gaps between children.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

/**
 * The whole row toggles, so the label can be tapped as well as the switch.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        // onCheckedChange is null so the switch does not handle clicks itself; the row's
        // toggleable handles them, and a tap is not processed twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun ChoiceButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected option is drawn as a filled Button and the others as outlined ones, which is
    // how the timeline-range and SMS-command pickers mark the current choice.
    if (selected) Button(onClick = onClick) { Text(label) } else OutlinedButton(onClick = onClick) { Text(label) }
}

private fun openLink(context: Context, url: String) {
    // startActivity throws when no app can handle the VIEW intent; runCatching swallows that, so
    // the tap then does nothing and shows no message.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

@Composable
internal fun OverviewTab(
    repository: LostGuardRepository,
    heartbeat: HeartbeatResponse?,
    heartbeatChecked: Boolean,
    commandChannel: String,
    adminState: MutableState<DeviceAdminState>,
) {
    // Each LaunchedEffect(Unit) below runs whenever this tab enters composition. The dashboard
    // only composes the selected tab, so switching back to this tab fetches the referral summary
    // and the update manifest again.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val connectionMessage = remember { mutableStateOf("") }
    val referral = remember { mutableStateOf<ReferralSummary?>(null) }
    val update = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val updateMessage = remember { mutableStateOf("در حال بررسی به‌روزرسانی…") }
    // The plan is the one the last heartbeat saved, so it is read again after each heartbeat.
    val plan = remember(heartbeat) { TrackingPolicySnapshot.currentPlan(context) }

    // A null summary, however the repository produces it, hides the whole invitation section
    // further down.
    LaunchedEffect(Unit) { referral.value = repository.referralSummary() }
    LaunchedEffect(Unit) {
        // Only a manifest newer than the installed VERSION_CODE fills update. Otherwise the
        // initial "checking" text is replaced by an up-to-date or a failed-check message, so the
        // update section always shows one of the three outcomes.
        AppUpdateChecker.fetch(BuildConfig.UPDATE_MANIFEST_URL)
            .onSuccess { info ->
                if (info.isNewerThan(BuildConfig.VERSION_CODE)) {
                    update.value = info
                } else {
                    updateMessage.value = "برنامه به‌روز است."
                }
            }
            .onFailure { updateMessage.value = "بررسی به‌روزرسانی انجام نشد." }
    }

    ScreenColumn {
        SectionTitle("وضعیت گوشی")
        // A null heartbeat means one of two things: the request failed, which heartbeatChecked
        // reports as true, or it has not returned yet. The branch order keeps these apart.
        when {
            heartbeat != null -> {
                Text(if (heartbeat.lostMode) "حالت گم‌شده: روشن" else "حالت گم‌شده: خاموش")
                Text(if (heartbeat.periodicTrackingEnabled) "ردیابی منظم: روشن" else "ردیابی منظم: خاموش")
            }
            heartbeatChecked -> Text("وضعیت گوشی دریافت نشد.")
            else -> Text("در حال دریافت وضعیت گوشی…")
        }
        // The plan line combines the stored plan name with tier and mode labels derived from its
        // code and scope.
        Text("طرح: ${plan.name} · ${planTier(plan.code).label} · ${planMode(plan.scope, plan.code).label}")

        SectionTitle("اتصال")
        Text("کانال فرمان: $commandChannel")
        Button(onClick = {
            scope.launch {
                // A null check result means the whole check failed. A missing ping or location
                // part falls back to a "no command" text, so partial results still show.
                val check = repository.connectionCheck()
                connectionMessage.value = if (check == null) {
                    "بررسی اتصال انجام نشد."
                } else {
                    "وضعیت: ${check.status} · پینگ: ${check.ping?.status ?: "بدون فرمان"} · " +
                        "موقعیت: ${check.location?.status ?: "بدون فرمان"}"
                }
            }
        }) { Text("بررسی اتصال") }
        if (connectionMessage.value.isNotBlank()) Text(connectionMessage.value)

        SectionTitle("مدیر دستگاه")
        if (adminState.value.active) {
            Text("مدیر دستگاه: فعال")
            // Deactivation is requested and the state is read again at once, so the label flips as
            // soon as the controller reports the change.
            Button(onClick = {
                val controller = DeviceAdminController(context)
                controller.requestDeactivation()
                adminState.value = controller.state()
            }) { Text("غیرفعال کردن مدیر دستگاه") }
        } else {
            Text("مدیر دستگاه: غیرفعال")
            // Activation needs an Activity; if the context is not one, the tap does nothing. The
            // new state arrives through the Dashboard's refresh on resume, after the system screen
            // closes.
            Button(onClick = {
                (context as? Activity)?.let(DeviceAdminController(context)::requestActivation)
            }) { Text("فعال کردن مدیر دستگاه") }
        }
        Text(
            when (AutoStartHealth.state(context)) {
                AutoStartHealth.State.ENABLED -> "اجرای خودکار: مجاز"
                AutoStartHealth.State.DISABLED -> "اجرای خودکار: غیرمجاز"
                AutoStartHealth.State.UNKNOWN -> "اجرای خودکار: نامشخص"
            }
        )

        referral.value?.let { summary ->
            SectionTitle("دعوت از دوستان")
            Text("کد دعوت: ${summary.code}")
            Text("لینک دعوت: ${summary.inviteLink}")
            Text(
                "دعوت‌های موفق: ${summary.successfulCount} · باقی‌مانده: ${summary.remaining} · " +
                    "روزهای هدیه: ${summary.rewardDaysTotal}"
            )
        }

        SectionTitle("به‌روزرسانی")
        val newer = update.value
        if (newer != null) {
            Text("نسخه تازه ${newer.versionName} آماده است.")
            // Opens the APK URL from the manifest in an external app through openLink; a failure
            // to open it is silent.
            Button(onClick = { openLink(context, newer.apkUrl) }) { Text("دریافت نسخه تازه") }
        } else {
            Text(updateMessage.value)
        }
    }
}

@Composable
internal fun TimelineTab(repository: LostGuardRepository) {
    val scope = rememberCoroutineScope()
    // Locations are loaded once each time this tab enters composition. Asking for a fresh location
    // below only queues a command and does not reload this list.
    val locations = remember { mutableStateOf<List<OwnerLocation>>(emptyList()) }
    val range = remember { mutableStateOf(TimelineRange.ALL) }
    val locationRequestMessage = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { locations.value = repository.locations() }

    // A limited range keeps only fixes whose captured_at parses and falls inside it.
    val since = range.value.durationMs?.let { Instant.now().minusMillis(it) }
    // Worked example: with a 24-hour range, a fix captured 2 hours ago gives isBefore(since) false
    // and is kept. A fix from 30 hours ago gives true and is dropped. An unparseable timestamp
    // gives null, which is not equal to false, so it is dropped too. Because since comes from
    // Instant.now() on each recomposition, the window moves with the clock.
    val shown = locations.value
        .filter { location ->
            since == null || runCatching { OffsetDateTime.parse(location.capturedAt).toInstant() }
                .getOrNull()?.isBefore(since) == false
        }
        .sortedWith(OwnerLocationByCapturedAt())

    ScreenColumn {
        SectionTitle("مسیر گوشی")
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One ChoiceButton is drawn per TimelineRange value, in declaration order; tapping one
            // recomputes shown on the next recomposition.
            TimelineRange.values().forEach { option ->
                ChoiceButton(option.label, option == range.value) { range.value = option }
            }
        }
        if (shown.isEmpty()) Text("در این بازه موقعیتی ثبت نشده است.")
        shown.forEach { location ->
            Text(
                "${location.capturedAt}\n${location.latitude}, ${location.longitude} " +
                    "(دقت ${location.accuracyMeters.roundToInt()} متر)"
            )
        }
        Button(onClick = {
            scope.launch {
                // createCommand returns only success or failure; the message reports whether the
                // GET_LOCATION command was registered, not whether a fix arrived.
                locationRequestMessage.value = if (repository.createCommand("GET_LOCATION")) {
                    "درخواست موقعیت تازه ثبت شد."
                } else {
                    "درخواست موقعیت تازه ثبت نشد."
                }
            }
        }) { Text("درخواست موقعیت تازه") }
        if (locationRequestMessage.value.isNotBlank()) Text(locationRequestMessage.value)
    }
}

@Composable
internal fun SettingsTab(
    repository: LostGuardRepository,
    onLogout: suspend () -> Boolean,
    onDisconnect: suspend () -> Boolean,
) {
    val context = LocalContext.current
    // The biometric toggle is given this FragmentActivity; the cast assumes the screen is hosted
    // by one.
    val activity = context as FragmentActivity
    val scope = rememberCoroutineScope()

    val policy = remember { mutableStateOf<TrackingPolicyResponse?>(null) }
    // These two fields start from the locally stored consent and applied interval, so the screen
    // has values at once. The LaunchedEffect below replaces them with the server policy once it
    // loads.
    val periodicEnabled = remember { mutableStateOf(PeriodicTrackingConsent.isEnabled(context)) }
    val intervalText = remember { mutableStateOf(PeriodicTrackingConsent.appliedIntervalMinutes(context).toString()) }
    val policyMessage = remember { mutableStateOf("") }

    val biometricEnabled = remember { mutableStateOf(BiometricUnlock.isEnabled(context)) }
    val biometricMessage = remember { mutableStateOf("") }
    // The toggle handler is built once and kept, so it holds the same two state objects for the
    // life of this tab.
    val onBiometricChange = remember { biometricToggle(context, activity, biometricEnabled, biometricMessage) }

    val ringtoneName = remember { mutableStateOf(RecoveryRingtone.displayName(context)) }
    val ringMessage = remember { mutableStateOf("") }
    val ringtonePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        @Suppress("DEPRECATION")
        val picked = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // The ringtone is stored only when the picker returned RESULT_OK with a URI. A cancel, or
        // a null pick such as the picker's silent choice, leaves the saved ringtone and its
        // displayed name unchanged.
        if (result.resultCode == Activity.RESULT_OK && picked != null) {
            RecoveryRingtone.save(context, picked)
            ringtoneName.value = RecoveryRingtone.displayName(context)
        }
    }

    val contactMessage = remember { mutableStateOf(LostModeController.contactMessage(context)) }
    val contactSaveMessage = remember { mutableStateOf("") }

    val recoveryStore = remember { RecoverySecretStore(context) }
    val smsConsent = remember { mutableStateOf(recoveryStore.localConsent()) }
    val allowedSenders = remember { mutableStateOf(recoveryStore.allowedSenders()) }
    val safeRecipients = remember { mutableStateOf(recoveryStore.safeRecipients()) }
    // first() throws on an empty list, so RecoveryPolicy.allowedCommands must hold at least one
    // command for this tab to open.
    val smsCommandType = remember { mutableStateOf(RecoveryPolicy.allowedCommands.first()) }
    val smsCommandMessage = remember { mutableStateOf("") }
    val smsCommandBusy = remember { mutableStateOf(false) }

    val logoutError = remember { mutableStateOf(false) }
    val disconnectError = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // A failed load leaves policy null and keeps the local values, and the save button then
        // sends nothing.
        val loaded = repository.trackingPolicy()
        if (loaded == null) {
            policyMessage.value = "سیاست ردیابی دریافت نشد."
        } else {
            policy.value = loaded
            periodicEnabled.value = loaded.periodicTrackingEnabled
            intervalText.value = loaded.intervalMinutes.toString()
        }
    }

    ScreenColumn {
        SectionTitle("ردیابی")
        SwitchRow("ردیابی منظم موقعیت", periodicEnabled.value) { periodicEnabled.value = it }
        OutlinedTextField(
            value = intervalText.value,
            onValueChange = { intervalText.value = it },
            label = { Text("فاصله ردیابی (دقیقه)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Button(onClick = {
            scope.launch {
                // Without the loaded policy, nothing is sent: the fields this screen doesn't show would be lost.
                val current = policy.value
                // Worked example: typing " 45 " gives 45 after trim. Typing "abc" or leaving the
                // field empty gives null, and the loaded interval is sent instead. The other
                // schedule and dwell fields are copied unchanged from the loaded policy, and
                // ownerConsent is always sent as true.
                val saved = if (current == null) null else repository.updateTrackingPolicy(
                    TrackingPolicyUpdateBody(
                        periodicTrackingEnabled = periodicEnabled.value,
                        intervalMinutes = intervalText.value.trim().toIntOrNull() ?: current.intervalMinutes,
                        timezone = current.timezone,
                        workWindows = current.workWindows,
                        scheduleFlexMinutes = current.scheduleFlexMinutes,
                        dwellDetectionEnabled = current.dwellDetectionEnabled,
                        dwellThresholdMinutes = current.dwellThresholdMinutes,
                        dwellRadiusMeters = current.dwellRadiusMeters,
                        ownerConsent = true,
                    )
                )
                // saved stays null both when no policy was loaded and when the update call failed;
                // both cases show the same failure text.
                if (saved == null) {
                    policyMessage.value = "ذخیره سیاست ردیابی انجام نشد."
                } else {
                    // Everything below uses the server's answer rather than the typed values, so
                    // the local consent flag, the applied interval and the heartbeat schedule
                    // match what the server stored.
                    policy.value = saved
                    periodicEnabled.value = saved.periodicTrackingEnabled
                    intervalText.value = saved.intervalMinutes.toString()
                    PeriodicTrackingConsent.setEnabled(context, saved.periodicTrackingEnabled)
                    PeriodicTrackingConsent.setAppliedIntervalMinutes(context, saved.intervalMinutes)
                    scheduleHeartbeat(context, saved.intervalMinutes)
                    policyMessage.value = "سیاست ردیابی ذخیره شد."
                }
            }
        }) { Text("ذخیره ردیابی") }
        if (policyMessage.value.isNotBlank()) Text(policyMessage.value)

        SectionTitle("قفل برنامه")
        SwitchRow("قفل با اثر انگشت", biometricEnabled.value, onBiometricChange)
        if (biometricMessage.value.isNotBlank()) Text(biometricMessage.value)

        SectionTitle("زنگ بازیابی")
        Text("زنگ بازیابی: ${ringtoneName.value}")
        Button(onClick = {
            runCatching {
                // EXISTING_URI preselects the current recovery ringtone. runCatching keeps the tap
                // from crashing when no ringtone picker activity is available.
                ringtonePicker.launch(
                    Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RecoveryRingtone.selectedUri(context))
                )
            }
        }) { Text("انتخاب زنگ") }
        Button(onClick = {
            scope.launch {
                // Sends a RING command through the repository, so the sound plays only when this
                // phone later receives and runs that command.
                ringMessage.value = if (repository.createCommand("RING")) {
                    "فرمان زنگ آزمایشی فرستاده شد."
                } else {
                    "فرمان زنگ آزمایشی فرستاده نشد."
                }
            }
        }) { Text("آزمایش زنگ") }
        if (ringMessage.value.isNotBlank()) Text(ringMessage.value)

        SectionTitle("حالت گم‌شده")
        OutlinedTextField(
            value = contactMessage.value,
            onValueChange = { contactMessage.value = it },
            label = { Text("پیام تماس") },
        )
        Button(onClick = {
            contactSaveMessage.value = if (LostModeController.setContactMessage(context, contactMessage.value)) {
                "پیام تماس ذخیره شد."
            } else {
                "پیام تماس ذخیره نشد."
            }
        }) { Text("ذخیره پیام تماس") }
        if (contactSaveMessage.value.isNotBlank()) Text(contactSaveMessage.value)

        SectionTitle("بازیابی پیامکی")
        SwitchRow("بازیابی با پیامک", smsConsent.value) { enabled ->
            recoveryStore.setLocalConsent(enabled)
            smsConsent.value = enabled
            scope.launch {
                if (enabled) {
                    // With no stored credentials, nothing is synced, but both lists are still read
                    // again from the store.
                    repository.credentials()?.let { credentials ->
                        syncSmsRecoveryConfig(context, credentials, "Device ${credentials.token}")
                    }
                } else {
                    recoveryStore.clearProvisioned()
                }
                // Both lists are read again after either branch, so they show whatever the sync or
                // the clear left in the store.
                allowedSenders.value = recoveryStore.allowedSenders()
                safeRecipients.value = recoveryStore.safeRecipients()
            }
        }
        // Entries are joined with a Persian comma; an empty list shows a "none" placeholder
        // instead of a blank line.
        Text("فرستندگان مجاز: ${allowedSenders.value.joinToString("، ").ifEmpty { "هیچ" }}")
        Text("گیرندگان امن: ${safeRecipients.value.joinToString("، ").ifEmpty { "هیچ" }}")
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            RecoveryPolicy.allowedCommands.forEach { command ->
                ChoiceButton(command, command == smsCommandType.value) { smsCommandType.value = command }
            }
        }
        // The busy flag is raised before the coroutine starts, which disables the button at once
        // so a second tap cannot start a second request. The flag is passed to
        // generateSmsRecoveryCommand with the message state.
        Button(
            enabled = !smsCommandBusy.value,
            onClick = {
                smsCommandBusy.value = true
                scope.launch {
                    generateSmsRecoveryCommand(repository, context, smsCommandType, smsCommandMessage, smsCommandBusy)
                }
            },
        ) { Text("ساخت پیامک بازیابی") }
        if (smsCommandMessage.value.isNotBlank()) Text(smsCommandMessage.value)

        SectionTitle("راهنمای قفل شبکه")
        // Renders the fixed NetworkLockGuide list as a title line followed by its step text.
        NetworkLockGuide.forEach { section ->
            Text(section.title, style = MaterialTheme.typography.titleSmall)
            Text(section.steps)
        }

        SectionTitle("حساب و این گوشی")
        Button(onClick = { openLink(context, BuildConfig.WEB_ORIGIN) }) { Text("باز کردن وبسایت") }
        // logoutError is shown below the logout button and holds whatever runLogout leaves in it.
        Button(onClick = { scope.launch { runLogout(onLogout, logoutError) } }) { Text("خروج از حساب") }
        if (logoutError.value) {
            Text("خروج از حساب انجام نشد. دوباره تلاش کنید.", color = MaterialTheme.colorScheme.error)
        }
        Button(onClick = { scope.launch { runDisconnect(onDisconnect, disconnectError) } }) { Text("قطع اتصال این گوشی") }
        // Both the disconnect and the withdraw buttons are given onDisconnect and share
        // disconnectError, so one error line covers both.
        Button(onClick = { scope.launch { runWithdrawConsent(onDisconnect, disconnectError) } }) { Text("پس گرفتن رضایت") }
        if (disconnectError.value) {
            Text("قطع اتصال انجام نشد. دوباره تلاش کنید.", color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
internal fun SupportTab(repository: LostGuardRepository) {
    val scope = rememberCoroutineScope()
    val tickets = remember { mutableStateOf<List<TicketResponse>>(emptyList()) }
    val ticketSubject = remember { mutableStateOf("") }
    val ticketMessage = remember { mutableStateOf("") }
    val supportMessage = remember { mutableStateOf("") }
    val ticketBusy = remember { mutableStateOf(false) }
    val openTicket = remember { mutableStateOf<TicketResponse?>(null) }
    // The list loads once when this tab enters composition. Opening a thread keeps SupportTab
    // composed, so the list and the form fields survive going back.
    LaunchedEffect(Unit) { tickets.value = repository.tickets() }

    val opened = openTicket.value
    // While a ticket is open, its thread replaces the whole tab; onBack clears openTicket and the
    // list returns.
    if (opened != null) {
        TicketThread(repository, opened) { openTicket.value = null }
    } else {
        ScreenColumn {
            SectionTitle("درخواست پشتیبانی تازه")
            OutlinedTextField(
                value = ticketSubject.value,
                onValueChange = { ticketSubject.value = it },
                label = { Text("موضوع") },
                singleLine = true,
            )
            OutlinedTextField(
                value = ticketMessage.value,
                onValueChange = { ticketMessage.value = it },
                label = { Text("پیام") },
            )
            // Busy is raised before launching so the button is disabled while submitTicket runs;
            // that call receives every field and list state it may update.
            Button(
                enabled = !ticketBusy.value,
                onClick = {
                    ticketBusy.value = true
                    scope.launch {
                        submitTicket(repository, ticketSubject, ticketMessage, supportMessage, tickets, ticketBusy)
                    }
                },
            ) { Text("ثبت درخواست") }
            if (supportMessage.value.isNotBlank()) Text(supportMessage.value)

            SectionTitle("درخواست‌های من")
            if (tickets.value.isEmpty()) Text("هنوز درخواستی ندارید.")
            tickets.value.forEach { ticket ->
                OutlinedButton(onClick = { openTicket.value = ticket }, modifier = Modifier.fillMaxWidth()) {
                    Text("${ticket.subject} · ${ticket.status}")
                }
            }
        }
    }
}

@Composable
private fun TicketThread(repository: LostGuardRepository, ticket: TicketResponse, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keying on ticket.id resets the message list, the reply draft and the error whenever a
    // different ticket is opened.
    val messages = remember(ticket.id) { mutableStateOf<List<TicketMessage>>(emptyList()) }
    val reply = remember(ticket.id) { mutableStateOf("") }
    val replyError = remember(ticket.id) { mutableStateOf("") }
    // Messages are fetched once per ticket id and are not polled, so new staff replies appear only
    // when the thread is opened again.
    LaunchedEffect(ticket.id) { messages.value = repository.ticketMessages(ticket.id) }

    ScreenColumn {
        SectionTitle(ticket.subject)
        Text("وضعیت: ${ticket.status}")
        // Internal staff notes are not shown to the owner.
        messages.value.filterNot { it.isInternal }.forEach { message ->
            Text("${message.createdAt}\n${message.message}")
        }
        OutlinedTextField(
            value = reply.value,
            onValueChange = { reply.value = it },
            label = { Text("پاسخ") },
        )
        Button(onClick = {
            scope.launch {
                // A null result means the reply was not stored; the draft is kept so it can be
                // sent again.
                val sent = repository.createTicketMessage(ticket.id, reply.value)
                if (sent == null) {
                    replyError.value = "پاسخ فرستاده نشد."
                } else {
                    // The returned message is appended locally instead of fetching the thread
                    // again.
                    messages.value = messages.value + sent
                    reply.value = ""
                    replyError.value = ""
                }
            }
        }) { Text("ارسال پاسخ") }
        if (replyError.value.isNotBlank()) Text(replyError.value, color = MaterialTheme.colorScheme.error)
        OutlinedButton(onClick = onBack) { Text("بازگشت") }
    }
}
