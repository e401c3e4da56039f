/*
 * Supplies the Executor held by CardsCoreModule to injection; get delegates to provideExecutor,
 * which throws NullPointerException if the module returns null.
 */
package ru.raltenor.cardscore.di;

import java.util.concurrent.Executor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ExecutorFactory implements Factory<Executor> {
  private final CardsCoreModule module;

  public ExecutorFactory(CardsCoreModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Executor get() {
    return provideExecutor();
  }

  public Executor provideExecutor() {
    // No executor is created here; whatever getExecutor returns is passed through unchanged.
    return Preconditions.checkNotNull(module.getExecutor(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Executor> create(CardsCoreModule module) {
    return new ExecutorFactory(module);
  }
}
