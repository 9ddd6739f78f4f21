/*
 * Replaces the list-item icon styles for one account. registerProviderDecorations first deletes
 * the styles for the menu's MIME type and its ".conversation" variant, then registers both again.
 * Each registration builds a StyleBatch holding two icon styles at position 0: the normal icon
 * with flags 128 and the grey icon with flags 64. It then applies the batch and throws if the
 * result is null or empty.
 */
package infrastructure.receivers;

import android.content.ContentProviderResult;

import app.common.AppLogger;

import com.garrobex.account.registry.DeleteStyleCommand;
import com.garrobex.account.registry.StyleBatch;
import com.garrobex.pim.providers.bbm.BbmMenuConfig;

import lombok.SneakyThrows;

public final class BbmListRegistrar {

    public static void registerProviderDecorations(BbmMenuConfig menuConfig, long accountId) {

        unregisterListItemDecoration(menuConfig, accountId);
        registerAllDecorations(menuConfig, accountId);
    }

    private static void registerAllDecorations(BbmMenuConfig menuConfig, long accountId) {

        registerListItemDecoration(menuConfig, menuConfig.mimeType, accountId);
        registerListItemDecoration(menuConfig, menuConfig.mimeType + ".conversation", accountId);
    }

    @SneakyThrows
    private static void registerListItemDecoration(BbmMenuConfig menuConfig, String mimeType, long accountId) {

        AppLogger.info("BbmProvider", "Register list item decoration for %s (%s)", menuConfig.iconName, mimeType);
        // The 3 passed here matches setTemplateId(3) below and the value used in
        // unregisterListItemDecoration, so the three must be changed together.
        StyleBatch styleBatch = StyleBatch.createDefault(menuConfig.context, accountId, "com.garrobex.infrastructure", mimeType, 3);

        styleBatch.addIconStyle().setElementPosition(0)
                .setStyleResourceId(menuConfig.iconRes)
                .setPackageName(menuConfig.iconName)
                .setFlags(128L)
                .setTemplateId(3);

        styleBatch.addIconStyle().setElementPosition(0)
                .setStyleResourceId(menuConfig.greyIconRes)
                .setPackageName(menuConfig.greyIconName)
                .setFlags(64L)
                .setTemplateId(3);

        // A null or empty result array counts as failure. @SneakyThrows lets the checked Exception
        // escape without a throws clause, so callers of registerProviderDecorations can receive it
        // unchecked.
        ContentProviderResult[] results = styleBatch.apply();

        if (results == null || results.length == 0) {
            throw new Exception("Failed to register BBM list item decoration");
        }
    }

    private static void unregisterListItemDecoration(BbmMenuConfig menuConfig, long accountId) {

        DeleteStyleCommand.create(menuConfig.context, accountId, "com.garrobex.infrastructure",
                menuConfig.mimeType, 3).commit();

        // The ".conversation" suffix is built the same way as in registerAllDecorations, so the
        // deleted MIME type matches the registered one.
        String conversationMimeType = menuConfig.mimeType + ".conversation";
        DeleteStyleCommand.create(menuConfig.context, accountId, "com.garrobex.infrastructure",
                conversationMimeType, 3).commit();
    }
}
