/*
 * Registers DCCoreGoogle's constructor as the initializer DCCore uses.
 */
package com.elritia.phoenix;

public class PhoenixLoader {
    public static void doLoad() {
        DCCore.setInitializer(DCCoreGoogle::new);
    }
}
