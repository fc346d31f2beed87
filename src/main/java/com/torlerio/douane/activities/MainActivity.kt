/*
 * Main screen that adds nothing to TorleRioActivity: both overrides only pass straight to the
 * superclass.
 */
package com.torlerio.douane.activities

import android.os.Bundle
import com.dradedor.dinoappsdk.activities.TorleRioActivity
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum

class MainActivity: TorleRioActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    // CAN BE USED TO AVOID "DEFAULT" MENU BEHAVIOR
    override fun navigationFromMenu(targetType: MenuTargetTypeEnum, targetId: Long, title: String) {
        // Without this super call, the base class's own menu navigation would not run.
        super.navigationFromMenu(targetType, targetId, title)
    }
}
