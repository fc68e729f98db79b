package com.ralvavan.dp.kioskkit;

/**
 * Keeps the kind of an issue (set locally from its source) when a server refresh writes it back as null.
 */
class KeepOldKindValueTrigger implements Trigger {

    @Override
    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS KeepOldKindValue";
    }

    @Override
    public String getTriggerCreate() {
        return "CREATE TRIGGER KeepOldKindValue AFTER UPDATE ON `Issue` FOR EACH ROW"
                + " WHEN NEW.`kind` IS NULL AND OLD.`kind` IS NOT NULL"
                + " BEGIN UPDATE `Issue` SET `kind` = OLD.`kind` WHERE `id` = NEW.`id`; END";
    }
}
