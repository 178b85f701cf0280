// Stand-in for SDL's Java layer (SDLActivity): SDL and the native game it
// loads are the engine and renderer and are not rebuilt here. It only makes
// the game surface and shows it.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class SDLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike SDL, which wraps the surface in a layout, this makes the surface the whole
        // content.
        setContentView(createSDLSurface(this));
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }
}
