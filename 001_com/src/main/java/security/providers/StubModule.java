/*
 * Module with no bindings; listing it in the component contributes nothing.
 */
package security.providers;

import dagger.Module;

@Module
public interface StubModule {
}
