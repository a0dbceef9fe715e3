/*
 * Chooses and drives the app's top-level screens: consent, owner sign-in, connecting this phone,
 * the biometric lock and the dashboard. Its state is seeded once from stored preferences and
 * credentials, and a when-chain picks the first screen whose condition is not yet met. Each screen
 * moves the flow on by changing shared MutableStates, which LostGuardApp passes down. Connecting
 * schedules the background jobs and asks for runtime permissions. The dashboard sends a heartbeat
 * and manages the command stream on each resume.
 */
package sbs.bluetech.lostguard

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import sbs.bluetech.lostguard.data.HeartbeatResponse
import sbs.bluetech.lostguard.data.LostGuardRepository
import sbs.bluetech.lostguard.data.OwnerSession
import sbs.bluetech.lostguard.recovery.CommandStreamClient
import sbs.bluetech.lostguard.recovery.scheduleCommandPolling
import sbs.bluetech.lostguard.recovery.scheduleHeartbeat
import sbs.bluetech.lostguard.recovery.scheduleHeartbeatWatchdog
import sbs.bluetech.lostguard.security.BiometricLoginSecret
import sbs.bluetech.lostguard.security.BiometricLoginStore
import sbs.bluetech.lostguard.security.BiometricUnlock
import sbs.bluetech.lostguard.security.DeviceAdminController

/**
 * The whole UI: consent, owner sign-in, connecting this phone, the biometric lock and the
 * dashboard, chosen from the app's state in that order.
 */
@Composable
fun LostGuardApp() {
    val context = LocalContext.current
    // The repository is built on the application context, so it does not hold on to the activity.
    val repository = remember { LostGuardRepository(context.applicationContext) }
    // The same preferences that disconnectAndRevoke edits.
    val preferences = remember { context.getSharedPreferences("lostguard", Context.MODE_PRIVATE) }
    // Credentials are read once. Having any marks the phone as connected, and having an owner
    // access token inside them marks the owner as signed in.
    val storedCredentials = remember { repository.credentials() }
    val consented = remember { mutableStateOf(preferences.getBoolean("owner_consent_v1", false)) }
    val deviceConnected = remember { mutableStateOf(storedCredentials != null) }
    val loggedIn = remember { mutableStateOf(storedCredentials?.ownerAccessToken != null) }
    val ownerSession = remember { mutableStateOf<OwnerSession?>(null) }
    // When biometric unlock is off, this starts true and the lock screen is never reached.
    val biometricUnlocked = remember { mutableStateOf(!BiometricUnlock.isEnabled(context)) }
    val loginNotice = remember { mutableStateOf("") }

    // Background location is asked for on its own, after foreground location was granted, as
    // Android requires.
    val backgroundLocationLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // Either fine or coarse location counts as foreground access. Background location is asked for
    // only from Android 10 (API 29), the version that has that permission.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            val foregroundLocation = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            if (foregroundLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                backgroundLocationLauncher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            }
        }

    // Reopening with stored credentials: only a rejected session (false) asks for sign-in again;
    // a temporary failure (null) keeps the dashboard. The dashboard waits for this check, so its
    // owner calls don't refresh the session beside it with the same refresh token.
    val sessionChecked = remember { mutableStateOf(!loggedIn.value) }
    // ownerSessionValid returns a nullable Boolean; only an explicit false signs the owner out.
    // sessionChecked starts true when nobody is signed in, so the loading text is skipped then.
    LaunchedEffect(Unit) {
        if (loggedIn.value && repository.ownerSessionValid() == false) loggedIn.value = false
        sessionChecked.value = true
    }

    Surface(Modifier.fillMaxSize()) {
        // Order matters: each branch applies only when every branch above it was passed. For
        // example, the sign-in screen can appear only after consent has been given and the session
        // check has finished.
        when {
            // Consent is stored under owner_consent_v1 in the lostguard preferences and also set
            // in memory, so the next branch applies without restarting.
            !consented.value -> ConsentScreen {
                preferences.edit().putBoolean("owner_consent_v1", true).apply()
                consented.value = true
            }
            !sessionChecked.value -> ScreenColumn { Text("در حال بررسی ورود…") }
            // A phone that is not yet connected needs an OwnerSession for ConnectScreen. That
            // session exists only in memory, so after a restart with an owner token but no device
            // credentials, sign-in is shown again.
            !loggedIn.value || (!deviceConnected.value && ownerSession.value == null) ->
                SignInScreen(repository, loginNotice) { session ->
                    ownerSession.value = session
                    loginNotice.value = ""
                    // A password or fingerprint sign-in has just verified the owner, so the
                    // biometric lock is marked passed and the lock screen is skipped.
                    biometricUnlocked.value = true
                    // The connected flag is read again from the stored credentials rather than
                    // assumed.
                    deviceConnected.value = repository.credentials() != null
                    loggedIn.value = true
                }
            !deviceConnected.value -> ConnectScreen(repository, ownerSession, consented) {
                // The heartbeat, command polling and heartbeat watchdog are scheduled before the
                // permission request and the flag change, so the jobs exist even if the permission
                // dialog is dismissed.
                scheduleHeartbeat(context)
                scheduleCommandPolling(context)
                scheduleHeartbeatWatchdog(context)
                permissionLauncher.launch(sensitivePermissions())
                deviceConnected.value = true
            }
            // The lock screen comes after connecting, so it guards only the dashboard.
            !biometricUnlocked.value -> BiometricLockScreen(biometricUnlocked, loggedIn)
            else -> Dashboard(
                repository = repository,
                onLogout = { logout(repository, loggedIn, ownerSession, biometricUnlocked, loginNotice) },
                onDisconnect = {
                    disconnectAndRevoke(
                        repository,
                        context,
                        preferences,
                        deviceConnected,
                        loggedIn,
                        ownerSession,
                        biometricUnlocked,
                        consented,
                    )
                },
            )
        }
    }
}

/**
 * The runtime permissions the background jobs check: location, SMS and, from Android 13,
 * notifications.
 */
private fun sensitivePermissions(): Array<String> = buildList {
    // Both location permissions are requested so the user can grant approximate location only; the
    // launcher's callback accepts either one.
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    add(Manifest.permission.RECEIVE_SMS)
    add(Manifest.permission.SEND_SMS)
    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33), so it is added
    // only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
}.toTypedArray()

@Composable
private fun ConsentScreen(onAccept: () -> Unit) {
    ScreenColumn {
        SectionTitle("رضایت مالک گوشی")
        Text(
            "این برنامه برای پیدا کردن گوشی گم‌شده، موقعیت این گوشی را به حساب شما می‌فرستد، " +
                "فرمان‌هایی را که از حساب خود می‌دهید روی گوشی اجرا می‌کند و در صورت روشن کردن " +
                "بازیابی پیامکی، پیامک‌های بازیابی را می‌پذیرد. تنها مالک گوشی باید این را بپذیرد. " +
                "هر زمان می‌توانید رضایت خود را در تنظیمات پس بگیرید."
        )
        Button(onClick = onAccept) { Text("موافقم") }
    }
}

@Composable
private fun SignInScreen(
    repository: LostGuardRepository,
    loginNotice: MutableState<String>,
    onSignedIn: (OwnerSession) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loginError = remember { mutableStateOf("") }
    val loginBusy = remember { mutableStateOf(false) }
    val biometricLogin = remember { BiometricLoginStore(context) }
    // While biometric unlock is on, a successful sign-in is kept for the fingerprint button.
    val signIn = { emailText: String, passwordText: String ->
        loginBusy.value = true
        scope.launch {
            // Login failures arrive as exceptions and are turned into a message. loginBusy is
            // cleared after either outcome, so the buttons are enabled again.
            runCatching { repository.login(emailText, passwordText) }
                .onSuccess { session ->
                    loginError.value = ""
                    if (BiometricUnlock.isEnabled(context)) {
                        // The email is stored trimmed, but the login call above received it as
                        // typed. A failure to store the secret is ignored, and sign-in still
                        // completes.
                        runCatching { biometricLogin.save(BiometricLoginSecret(emailText.trim(), passwordText)) }
                    }
                    onSignedIn(session)
                }
                .onFailure { loginError.value = "ورود انجام نشد. ایمیل و رمز عبور را بررسی کنید." }
            loginBusy.value = false
        }
    }
    ScreenColumn {
        SectionTitle("ورود مالک")
        if (loginNotice.value.isNotBlank()) Text(loginNotice.value)
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("ایمیل") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("رمز عبور") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Button(enabled = !loginBusy.value, onClick = { signIn(email.value, password.value) }) { Text("ورود") }
        // The fingerprint button appears only when biometric unlock is on and a sign-in secret has
        // been stored by an earlier password login.
        if (BiometricUnlock.isEnabled(context) && biometricLogin.hasSecret()) {
            Button(
                enabled = !loginBusy.value,
                onClick = {
                    BiometricUnlock.authenticate(
                        activity = context as FragmentActivity,
                        onSuccess = {
                            biometricLogin.read()?.let { signIn(it.email, it.password) }
                                ?: run { loginError.value = "ورود با اثر انگشت انجام نشد. با رمز عبور وارد شوید." }
                        },
                        onError = { errorCode, errorMessage ->
                            if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) loginError.value = errorMessage.toString()
                        },
                    )
                },
            ) { Text("ورود با اثر انگشت") }
        }
        // loginError holds the last failure from the password path, the stored-secret read or the
        // biometric prompt, whichever happened last.
        if (loginError.value.isNotBlank()) Text(loginError.value, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun ConnectScreen(
    repository: LostGuardRepository,
    ownerSession: MutableState<OwnerSession?>,
    consented: MutableState<Boolean>,
    onConnected: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val alias = remember { mutableStateOf("") }
    val connectError = remember { mutableStateOf("") }
    val connectBusy = remember { mutableStateOf(false) }
    ScreenColumn {
        SectionTitle("اتصال این گوشی")
        Text("با یک نام، این گوشی را به حساب خود وصل کنید.")
        OutlinedTextField(
            value = alias.value,
            onValueChange = { alias.value = it },
            label = { Text("نام این گوشی") },
            singleLine = true,
        )
        // If consent or the in-memory session is missing, a tap does nothing and shows no message.
        Button(
            enabled = !connectBusy.value,
            onClick = {
                // Connecting waits for the owner's consent and a signed-in session.
                val session = ownerSession.value
                if (consented.value && session != null) {
                    connectBusy.value = true
                    scope.launch {
                        // connectDevice reports failure by throwing; onConnected runs before the
                        // busy flag is cleared, and it replaces this screen.
                        runCatching { repository.connectDevice(session, alias.value) }
                            .onSuccess {
                                connectError.value = ""
                                onConnected()
                            }
                            .onFailure { connectError.value = "اتصال گوشی انجام نشد. دوباره تلاش کنید." }
                        connectBusy.value = false
                    }
                }
            },
        ) { Text("اتصال گوشی") }
        if (connectError.value.isNotBlank()) Text(connectError.value, color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Shown while biometric unlock is on and not yet passed. Choosing the account password in the
 * prompt leads to the sign-in screen instead.
 */
@Composable
private fun BiometricLockScreen(
    biometricUnlocked: MutableState<Boolean>,
    loggedIn: MutableState<Boolean>,
) {
    val activity = LocalContext.current as FragmentActivity
    val unlockMessage = remember { mutableStateOf("") }
    val unlock = {
        BiometricUnlock.authenticate(
            activity = activity,
            onSuccess = { biometricUnlocked.value = true },
            onError = { errorCode, errorMessage ->
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    // The prompt's negative button clears loggedIn, and LostGuardApp's when-chain
                    // then shows the sign-in screen; a password sign-in there passes the lock.
                    loggedIn.value = false
                } else {
                    unlockMessage.value = errorMessage.toString()
                }
            },
        )
    }
    // The prompt opens as soon as the lock screen appears; the button below only reopens it after
    // an error or a dismissal.
    LaunchedEffect(Unit) { unlock() }
    ScreenColumn {
        SectionTitle("برنامه قفل است")
        Text("برای دیدن داشبورد، هویت خود را با اثر انگشت تأیید کنید.")
        Button(onClick = unlock) { Text("باز کردن قفل") }
        if (unlockMessage.value.isNotBlank()) Text(unlockMessage.value, color = MaterialTheme.colorScheme.error)
    }
}

/**
 * The four tabs. While the dashboard is resumed it sends a heartbeat, refreshes the Device Admin
 * state and keeps the command channel open; pausing or leaving closes the channel.
 */
@Composable
private fun Dashboard(
    repository: LostGuardRepository,
    onLogout: suspend () -> Boolean,
    onDisconnect: suspend () -> Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selectedTab = remember { mutableStateOf(DashboardTab.OVERVIEW) }
    val heartbeat = remember { mutableStateOf<HeartbeatResponse?>(null) }
    val heartbeatChecked = remember { mutableStateOf(false) }
    val commandChannel = remember { mutableStateOf("کانال فرمان هنوز باز نشده است") }
    val commandStream = remember {
        // The client is created once with the application context. Its status callback writes text
        // into commandChannel, which the overview tab displays.
        CommandStreamClient(context.applicationContext) { _, text -> commandChannel.value = text }
    }
    val adminState = remember { mutableStateOf(DeviceAdminController(context).state()) }

    // On each resume, a heartbeat is sent and heartbeatChecked is set even when the result is
    // null, so the overview can tell a failed heartbeat from one still pending. The Device Admin
    // state is read again, which picks up changes made in the system screen.
    LifecycleResumeEffect(Unit) {
        scope.launch {
            heartbeat.value = repository.sendHeartbeatNow()
            heartbeatChecked.value = true
        }
        adminState.value = DeviceAdminController(context).state()
        ProtectionDashboardOnPauseOrDispose(this)
    }
    // The stream starts only when credentials exist and is stopped on every pause or dispose, so
    // it runs only while the dashboard is resumed.
    LifecycleResumeEffect(commandStream) {
        repository.credentials()?.let(commandStream::start)
        onPauseOrDispose { commandStream.stop() }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                DashboardTab.values().forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab.value == tab,
                        onClick = { selectedTab.value = tab },
                        icon = { Icon(painterResource(tab.iconRes), contentDescription = null) },
                        label = { Text(tab.title) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Only the selected tab is composed. Switching tabs discards the other tab's
            // remembered state, and its LaunchedEffects run again when the user returns to it.
            when (selectedTab.value) {
                DashboardTab.OVERVIEW -> OverviewTab(
                    repository,
                    heartbeat.value,
                    heartbeatChecked.value,
                    commandChannel.value,
                    adminState,
                )
                DashboardTab.TIMELINE -> TimelineTab(repository)
                DashboardTab.SETTINGS -> SettingsTab(repository, onLogout, onDisconnect)
                DashboardTab.SUPPORT -> SupportTab(repository)
            }
        }
    }
}
