package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.feed.logic.getPresentableFullNameAndVersion
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

class AutoUpdateManager(
    val updateManager: UpdateManagerImpl,
    val selfSettings: SettingsManager,
    val applicationManager: ApplicationManagerImpl,
    val progressManager: ProgressManager,
    val pendingActions: ApplicationPendingActions,
    val modelHolder: ApplicationManagerModelHolder,
    private val i18n: I18n,
    val isUnrestrictedConnection: () -> Boolean
) : CoroutineScope {

    /**
     * Each access builds a new SupervisorJob, so one failed launch never cancels the others.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.IO

    init {
        launch {
            // Every new model emission triggers a fresh auto-update pass.
            modelHolder.model.collectLatest { model ->
                doAutoUpdate(model)
            }
        }
    }

    internal fun doAutoUpdate(model: ApplicationManagerModel) {
        // Checks short-circuit left to right, so a snapshot build never queries the update
        // manager.
        if (//never self-update a snapshot build
            !Build.isSNAPSHOT
            //check if we actually have an update
            && updateManager.hasUpdate()
            //never auto-update to a 2.x version
            && !updateManager.status.value.version.startsWith("2.")
            //auto-update only if the setting is enabled
            && selfSettings.settings.value.update.installAutomatically
        ) {
            // The self-update runs in its own coroutine; return skips all app updates this pass.
            launch {
                updateManager.update(shouldAutoUpdate = true)
            }

            //skip all apps, as we will (auto)update the app
            return
        }

        //are there any installed local entries with an available update?
        model.localEntries.forEach { localEntry ->
            //does this app have an auto-update available
            if (localEntry.hasAutoUpdate()) {
                //skip this app if there is no default update item
                val newUpdate = localEntry.getDefaultUpdateItem() ?: return@forEach

                val item = localEntry.localItem
                val message = getPresentableFullNameAndVersion(item.feedItem)
                // Each app with a default update item is updated in its own coroutine,
                // independently of the others.
                launch {
                    doAutoUpdateItem(message, item, this@AutoUpdateManager, localEntry, newUpdate)
                }
            }
        }
    }

}
