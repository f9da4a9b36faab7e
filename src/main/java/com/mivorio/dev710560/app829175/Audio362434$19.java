package com.mivorio.dev710560.app829175;

import android.widget.Toast;

final class Audio362434$19 implements Runnable {
    final /* synthetic */ Audio362434 this$0;

    Audio362434$19(final Audio362434 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first so the toast is not left behind it.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
