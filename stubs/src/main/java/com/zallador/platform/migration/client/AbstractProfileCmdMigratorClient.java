/*
 * Stand-in for the outside platform migration client: a command-line client of a migrator that
 * works on one profile of the old and the new installation. It hands its migrator whether it was
 * selected and the two profile names.
 */
package com.zallador.platform.migration.client;

import com.wm.app.b2b.server.migrate.cmd.CmdMigratorClient;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

public abstract class AbstractProfileCmdMigratorClient extends CmdMigratorClient {

    public static final String SRC_PROFILE_NAME = "srcProfileName";
    public static final String DEST_PROFILE_NAME = "destProfileName";

    protected boolean isSelected;

    public abstract String getSrcProfileName();

    public abstract String getDestProfileName();

    @Override
    public IData getInputData() {
        IData data = new IData();
        IDataUtil.put(data.getCursor(), "isSelected", String.valueOf(isSelected()));
        IDataUtil.put(data.getCursor(), SRC_PROFILE_NAME, getSrcProfileName());
        IDataUtil.put(data.getCursor(), DEST_PROFILE_NAME, getDestProfileName());
        return data;
    }
}
