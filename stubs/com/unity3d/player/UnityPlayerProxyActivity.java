// Stand-in for Unity's proxy activity, which a tapped notification opens: Unity is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerProxyActivity extends Activity
{
}
