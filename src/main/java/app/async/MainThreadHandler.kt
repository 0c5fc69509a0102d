/*
 * Builds a Handler for a Looper by reflectively calling Handler's static createAsync method, and
 * tries this for the main looper when the class loads.
 */
package app.async

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher
import java.lang.reflect.InvocationTargetException

abstract class MainThreadHandler {
    companion object {
        @Volatile
        private var choreographer: Choreographer? = null

        init {
            // Falls back to null when the async handler cannot be created
            val mainContext = runCatching {
                createAsyncHandler(Looper.getMainLooper()).asCoroutineDispatcher()
            }.getOrNull()
        }

        /**
         * Looks up createAsync(Looper) on Handler and invokes it with a null receiver because it
         * is static. Lookup or invocation failures propagate as the declared exceptions, and the
         * result is cast to Handler.
         */
        @JvmStatic
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
        fun createAsyncHandler(looper: Looper): Handler =
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper)
                    as Handler
    }
}
