package fr.solnenor.ecole

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.RandomAccessFile

/** The panel link and the background jobs, against the stubs server (stubs/, README). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PanelTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val lina = KIDS.first { it.id == "lina" }
    private val data = File(System.getProperty("stubs.data")!!)
    private val stubs = File(System.getProperty("stubs.dir")!!)

    // The app's objects outlive a test in the JVM: start each from a fresh process.
    @Before fun fresh() { VideoCache.resetForTest(); Cine.resetForTest(); Content.reset(); Sync.restored.intValue = 0 }

    /** What the panel holds for every tablet, over stubs/panel.json, for this test only. */
    private fun hold(json: String) = File(data, "panel.json").writeText(json)
    @After fun drop() { File(data, "panel.json").delete() }

    /** A file the panel keeps for this tablet, once [ok] holds for it. */
    private fun kept(name: String, ok: (String) -> Boolean = { true }): String {
        var last = ""
        wait("the panel to keep $name ($last)") {
            val f = File(data, "tablets/${Sync.tablet(ctx)}/$name")
            Sync.tablet(ctx).isNotEmpty() && f.isFile && ok(f.readText().also { last = it })
        }
        return last
    }

    /** The system runs LearnJob (the periodic sync, then the update), and the job ends. */
    private fun job(): LearnJob {
        val service = Robolectric.buildService(LearnJob::class.java).create().get()
        assertTrue(service.onStartJob(JobParameters(null, "", 701, PersistableBundle(), Bundle(), null, 0,
            false, false, false, null, null, null)))
        wait("the job to finish") { shadowOf(service).isJobFinished }
        return service
    }

    private fun log() = File(data, "access.log").takeIf { it.isFile }?.readText().orEmpty()

    @Test
    fun syncReportsProgressAndBringsThePanelsAnswer() {
        Store(ctx).finishLesson(lina, "ce1-maths-dizaines", 3)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // onStart: the report reaches the panel with the kids' progress.
        val report = JSONObject(kept("report.json"))
        val kids = report.getJSONArray("kids")
        val mine = (0 until kids.length()).map { kids.getJSONObject(it) }.first { it.getString("kid") == "lina" }
        val lessons = mine.getJSONArray("lessons")
        val done = (0 until lessons.length()).map { lessons.getJSONArray(it) }.first { it.getString(0) == "ce1-maths-dizaines" }
        assertEquals(3, done.getInt(4))
        // The answer's settings apply.
        wait("state ok") { Sync.state(ctx) == "ok" }
        assertEquals(5, Sync.askPanelPerDay(ctx))
        assertTrue(Sync.roomAllowed(ctx) && Sync.askQdj(ctx))
        // Lina's home shows the parent's message and the week's team goal the panel sent.
        compose.tap("Lina")
        compose.onNodeWithTag("home-grid").performScrollToNode(hasText("Message de Maman"))
        val home = compose.texts()
        assertTrue(home.toString(), "Message de Maman" in home &&
            "Bravo pour cette semaine ! Réussis deux leçons et tu gagnes trois étoiles." in home)
        assertTrue(home.toString(), home.any { it.startsWith("Ensemble : 1 / 30 points") })
        // Her answer to the message goes back with the next report, with her backup.
        compose.tap("❤️")
        assertTrue("Tu as répondu ❤️ · Maman le verra" in compose.texts())
        job()
        assertTrue(kept("msg_react.json").contains("m1:lina:❤️"))
        assertTrue(kept("backup-lina.json").contains("stars_lina_ce1-maths-dizaines"))
        wait("the reaction to be cleared") { Store(ctx).msgPending().isEmpty() }
    }

    @Test
    fun panelCommandsRestoreAKidAndClearTheParentCode() {
        Store(ctx).setParentCode("1234")
        hold("""{"cmd": {"n": "7", "clear_code": true, "restore": {"kid": "lina",
            "data": {"wallet_lina": ["i", 12], "stars_lina_ce1-maths-dizaines": ["i", 3]}}}}""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        wait("the restore") { Sync.restored.intValue > 0 }
        val store = Store(ctx)
        assertFalse(store.hasParentCode())
        assertEquals(3, store.stars(lina, "ce1-maths-dizaines"))
        // Her home shows her stars back.
        compose.tap("Lina")
        val texts = compose.texts()
        assertEquals(texts.toString(), "12", texts.last())
    }

    @Test
    fun restoreAfterAResetBringsBackTheKeptBackup() {
        Store(ctx).finishLesson(lina, "ce1-maths-dizaines", 3)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Backups go once the panel has said "ok".
        wait("state ok") { Sync.state(ctx) == "ok" }
        Sync.sendNow(ctx)
        kept("backup-lina.json") { it.contains("stars_lina_ce1-maths-dizaines") }
        // A parent resets Lina, then has the panel restore her: the next sync carries her reset backup.
        Store(ctx).reset(lina)
        hold("""{"cmd": {"n": "8", "restore": {"kid": "lina"}}}""")
        Sync.sendNow(ctx)
        wait("the restore") { Sync.restored.intValue > 0 }
        assertEquals(3, Store(ctx).stars(lina, "ce1-maths-dizaines"))
    }

    @Test
    fun crashesAndExitsGoWithTheNextReportThenAreCleared() {
        // A fresh process has no crash handler yet (the JVM's is shared by the tests).
        Thread.setDefaultUncaughtExceptionHandler(null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        kept("report.json")
        Thread { throw IllegalStateException("boum") }.apply { start(); join() }
        assertEquals(1, CrashLog.pending(ctx).length())
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR)
                .setDescription("input dispatching timed out").setTimestamp(System.currentTimeMillis()).build())
        job()
        val crashes = JSONArray(kept("crashes.json"))
        assertTrue(crashes.getJSONObject(0).getString("x").contains("boum"))
        val exits = JSONArray(kept("exits.json"))
        assertEquals("anr", exits.getJSONObject(0).getString("r"))
        wait("the reports to be cleared") { CrashLog.pending(ctx).length() == 0 && ExitLog.pending(ctx).length() == 0 }
    }

    private fun ask(q: String): Ask.Reply = runBlocking {
        Ask.answer(ctx, Store(ctx), lina, Ask.topic(Content.get(ctx).lesson("ce1-maths-dizaines")!!), emptyList(), q)
    }

    @Test
    fun questionGetsAnAnswerFromTheLessonAndTheCountLeft() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        kept("report.json")
        wait("state ok") { Sync.state(ctx) == "ok" }
        val r = ask("Dans 47, que compte le 4 ?")
        assertEquals("Dans la leçon « Les dizaines et les unités » : Dans 47, le 4 compte les dizaines (40) et le 7 compte les unités (7) : 47 = 40 + 7.", r.text)
        // The panel allows 5 a day, below Lina's cap of 10.
        assertEquals(4, r.left)
        // A question that shares no word with the lesson sends the kid back to it.
        assertEquals("Relis la leçon « Les dizaines et les unités » : la réponse s'y trouve.",
            ask("Pourquoi le ciel est-il bleu ?").text)
        repeat(3) { ask("Et 63 ?") }
        val over = ask("Encore une ?")
        assertEquals(null, over.text)
        assertEquals(0, over.left)
        assertEquals("Tu as posé toutes tes questions du jour, reviens demain.", over.problem)
    }

    @Test
    fun eachAskErrorShowsItsMessage() {
        // A tablet that has never reported has no identity yet: nothing is sent.
        assertEquals(Ask.message(Ask.Result.NotAccepted), ask("Pourquoi ?").problem)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        kept("report.json")
        for ((held, r) in listOf(
            """{"ask": {"on": false}}""" to Ask.Result.Off,
            """{"ask": {"on": true, "month": 1}}""" to Ask.Result.Month,
            """{"down": true}""" to Ask.Result.Offline,
        )) {
            hold(held)
            if (r == Ask.Result.Month) ask("Une première ?")
            assertEquals(held, Ask.message(r), ask("Pourquoi ?").problem)
        }
        // A tablet the panel turned away is refused before anything is sent.
        hold("""{"state": "refused"}""")
        Sync.sendNow(ctx)
        assertEquals(Ask.message(Ask.Result.NotAccepted), ask("Pourquoi ?").problem)
    }

    @Test
    fun homeFetchesTheLessonVideoStoryMediaAndCinemaCatalogue() {
        online(wifi = true)  // lesson videos wait for Wi-Fi
        hold("""{"pack": ${File(stubs, "pack.json").readText()}}""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        wait("the school pack") { SchoolPack.version(ctx) == 1 }
        // The pack's lesson is Lina's next one: opening her home fetches its video, her story's
        // audio and pictures, and the cinema's catalogue.
        compose.tap("Lina")
        assertTrue(compose.texts().contains("Les doubles"))
        wait("the downloads") {
            VideoCache.file(ctx, "ecoDoubles1") != null &&
                listOf("heros-lina-1.ogg", "heros-lina-1_c.webp", "heros-lina-1_1.webp").all { StoryCache.has(ctx, it) } &&
                Cine.catalogue(ctx).videos.size == 2
        }
        assertEquals(File(stubs, "media/videos/ecoDoubles1.mp4").readBytes().toList(),
            VideoCache.file(ctx, "ecoDoubles1")!!.readBytes().toList())
        assertTrue(StoryCache.audioReady(ctx, Stories.all(ctx).first { it.id == "heros-lina-1" }))
    }

    @Test
    fun downloadsResumeCheckTheirPrintAndKeepUnderTheCap() {
        online(wifi = true)  // lesson videos wait for Wi-Fi
        hold("""{"pack": ${File(stubs, "pack.json").readText()}}""")
        val src = File(stubs, "media/videos/ecoDoubles1.mp4").readBytes()
        // Yesterday's download stopped halfway; an old video fills the cache up to its cap.
        val videos = VideoCache.dir(ctx)
        File(videos, "ecoDoubles1.mp4.part").writeBytes(src.copyOf(10_000))
        val old = File(videos, "oldVideo_01.mp4")
        RandomAccessFile(old, "rw").use { it.setLength(799_990_000) }
        old.setLastModified(0)
        // The story's audio came through damaged: its print does not match.
        val stories = VideoCache.dir(ctx, VideoCache.Shelf.STORY)
        File(stories, "heros-lina-1.ogg.part").writeBytes(ByteArray(File(stubs, "media/stories/heros-lina-1.ogg").length().toInt()))
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        wait("the school pack") { SchoolPack.version(ctx) == 1 }
        compose.tap("Lina")
        wait("the video") { VideoCache.file(ctx, "ecoDoubles1") != null }
        assertTrue(log(), log().contains("GET files.example /panel/media.php?id=ecoDoubles1 bytes=10000-"))
        assertTrue(VideoCache.file(ctx, "ecoDoubles1")!!.readBytes().contentEquals(src))
        assertFalse(old.exists())
        wait("the damaged audio to fail") { VideoCache.status["heros-lina-1.ogg"]?.state == VideoCache.State.FAILED }
        assertFalse(File(stories, "heros-lina-1.ogg.part").exists())
        // Coming back home asks for it again, whole this time.
        app.get().onBackPressedDispatcher.onBackPressed()
        compose.tap("Lina")
        wait("the audio") { StoryCache.has(ctx, "heros-lina-1.ogg") }
    }

    @Test
    fun learnJobSyncsThenInstallsTheOfferedUpdate() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The periodic job the system runs.
        val job = ctx.getSystemService(JobScheduler::class.java)!!.getPendingJob(701)
        assertEquals(LearnJob::class.java.name, job!!.service.className)
        // The app goes to the background; the system lets it install, with room to spare.
        app.pause().stop()
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        ShadowStatFs.registerStats(ctx.filesDir, 1_000_000, 500_000, 500_000)
        job()
        assertNotNull(AutoUpdate.offer(ctx))
        assertTrue(log(), log().contains("HEAD updates.example /panel/ecole-2.apk") &&
            log().contains("GET updates.example /panel/ecole-2.apk"))
        // Android installs the session and tells InstallReceiver, through the session's PendingIntent.
        val id = ctx.packageManager.packageInstaller.mySessions.single().sessionId
        PendingIntent.getBroadcast(ctx, id, Intent(ctx, InstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ok", AutoUpdate.status(ctx))
        // The next run's report tells the panel.
        job()
        assertEquals("ok", JSONObject(kept("report.json")).getString("upd"))
    }

    @Test
    fun theNewVersionSettlesThePendingUpdateWhenItReplacesTheApp() {
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        ShadowStatFs.registerStats(ctx.filesDir, 1_000_000, 500_000, 500_000)
        job()
        assertNotNull(AutoUpdate.offer(ctx))
        assertFalse(AutoUpdate.status(ctx) == "ok")
        // Android puts version 2 in place and tells the app.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).longVersionCode = 2
        val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(ctx.packageName)
        assertEquals(listOf(ReplacedReceiver::class.java.name),
            ctx.packageManager.queryBroadcastReceivers(replaced, 0).map { it.activityInfo.name })
        ctx.sendBroadcast(replaced)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ok", AutoUpdate.status(ctx))
        // A pass comes soon to tell the panel.
        assertEquals(5_000L, ctx.getSystemService(JobScheduler::class.java)!!.getPendingJob(702)!!.minLatencyMillis)
    }
}
