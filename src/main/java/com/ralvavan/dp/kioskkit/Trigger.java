package com.ralvavan.dp.kioskkit;

/**
 * An SQLite trigger the DAOs install: the statement that drops it and the one that creates it.
 */
interface Trigger {

    String getTriggerDrop();

    String getTriggerCreate();
}
