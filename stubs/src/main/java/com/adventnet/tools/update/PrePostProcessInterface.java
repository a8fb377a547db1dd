// Stand-in of the Update Manager's PrePostProcessInterface, not the real product:
// only the members that the processors implement.
package com.adventnet.tools.update;

import java.util.Properties;

/**
 * What the Update Manager calls on a service pack's pre- and post-processors.
 * install/revert return 1 for success, 9 for failure, 5 after a halt.
 */
public interface PrePostProcessInterface {

    int install(Properties properties);

    int revert(Properties properties);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}
