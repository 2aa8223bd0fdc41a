/*
 * Command-line client step that asks a yes/no question, whose text the subclass supplies, and
 * stores the answer in the inherited isSelected flag. The selected message is the migrator bean's
 * name.
 */
package com.zallador.plm.migrator;

import com.zallador.platform.migration.client.AbstractProfileCmdMigratorClient;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;

import java.io.IOException;

public abstract class BaseProfileCmdMigratorClient extends AbstractProfileCmdMigratorClient {

    @Override
    public void gatherData() throws MigrationException
    {
        try
        {
            isSelected = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage(getPromptMsg()));
        }
        catch(IOException e)
        {
            // A failure while reading the answer is rethrown as MigrationException, so no
            // selection is recorded.
            throw new MigrationException(e);
        }
    }

    abstract protected String getPromptMsg();

    public boolean isSelected()
    {
        return isSelected;
    }

    @Override
    public String getSelectedMessage()
    {
        return getMigratorBean().getName();
    }
}
