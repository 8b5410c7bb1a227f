package kotlinx.android.synthetic.main.activity_stream

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.calrodex.zadruga.R
import com.google.android.exoplayer2.ui.PlayerView
import com.tuyenmonkey.mkloader.MKLoader

// The views of activity_stream that StreamActivity uses, in place of the ones the
// kotlin-android-extensions plugin generated (it does not run under Maven): each finds its view
// in the activity.

val Activity.stream_root: View get() = findViewById(R.id.stream_root)
val Activity.close: View get() = findViewById(R.id.close)
val Activity.loader: MKLoader get() = findViewById(R.id.loader)
val Activity.player_view: PlayerView get() = findViewById(R.id.player_view)
val Activity.web_view: WebView get() = findViewById(R.id.web_view)
val Activity.ad_view_container: FrameLayout get() = findViewById(R.id.ad_view_container)
