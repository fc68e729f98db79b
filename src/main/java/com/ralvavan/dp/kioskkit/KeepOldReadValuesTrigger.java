package com.ralvavan.dp.kioskkit;

/**
 * While issues are saved in a batch, keeps their stored read flag, and their stored read date when there is one,
 * as {@link KioskKitController#saveIssue(com.ralvavan.dp.kioskkit.model.Issue, boolean)} does for one issue.
 */
class KeepOldReadValuesTrigger implements Trigger {

    @Override
    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS KeepOldReadValues";
    }

    @Override
    public String getTriggerCreate() {
        return "CREATE TRIGGER KeepOldReadValues AFTER UPDATE ON `Issue` FOR EACH ROW"
                + " BEGIN UPDATE `Issue` SET `read` = OLD.`read`, `readDate` = COALESCE(OLD.`readDate`, NEW.`readDate`)"
                + " WHERE `id` = NEW.`id`; END";
    }
}
