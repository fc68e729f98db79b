package com.ralvavan.dp.kioskkit;

/**
 * While products are saved in a batch, keeps a stored subscribed flag that the new row would clear, as
 * {@link KioskKitController#saveProduct(com.ralvavan.dp.kioskkit.model.Product, boolean)} does for one product.
 */
class KeepProductSubscribedValueTrigger implements Trigger {

    @Override
    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS KeepProductSubscribedValue";
    }

    @Override
    public String getTriggerCreate() {
        return "CREATE TRIGGER KeepProductSubscribedValue AFTER UPDATE ON `Product` FOR EACH ROW"
                + " WHEN NEW.`isSubscribed` = 0 AND OLD.`isSubscribed` <> 0"
                + " BEGIN UPDATE `Product` SET `isSubscribed` = OLD.`isSubscribed` WHERE `id` = NEW.`id`; END";
    }
}
