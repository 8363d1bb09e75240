/*
 * Provides SSHManager instances through Dagger's Factory interface. create returns one shared
 * factory object, while get, provideInstance and newSSHManager each build a new manager, which
 * needs no arguments.
 */
package com.jaltatec.wasel.managers;

import dagger.internal.Factory;

public final class SSHManager_Factory implements Factory<SSHManager> {
  private static final SSHManager_Factory INSTANCE = new SSHManager_Factory();

  @Override
  public SSHManager get() {
    return provideInstance();
  }

  public static SSHManager provideInstance() {
    return new SSHManager();
  }

  public static SSHManager_Factory create() {
    return INSTANCE;
  }

  public static SSHManager newSSHManager() {
    return new SSHManager();
  }
}
