// Stand-in for the StartApp (Start.io) banner: an empty view that never fills.
package com.startapp.sdk.ads.banner

import android.content.Context
import android.widget.FrameLayout

class Banner(context: Context) : FrameLayout(context)
