// Stand-in for the Mixin weaving that NeoForge's loader does when the game starts. No Mixin
// runtime runs here, so the two stand-in mixin targets call this where the woven code would: each
// @Inject handler of the mixin gets the target's arguments and a callback holding the target's
// own result, and may replace that result, as an injection at RETURN does.
package net.neoforged.fml.loading;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class MixinWeaving {

    private MixinWeaving() {
    }

    public static <R> R atReturn(final Class<?> mixin, final R result, final Object... args) {
        final CallbackInfoReturnable<R> callback = new CallbackInfoReturnable<>(mixin.getSimpleName(), true, result);
        final Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
        handlerArgs[args.length] = callback;
        try {
            for (final Method handler : mixin.getDeclaredMethods()) {
                if (handler.isAnnotationPresent(Inject.class)) {
                    handler.setAccessible(true);
                    // Woven into the target, a handler runs on the target itself; unwoven, an
                    // instance of the mixin class stands in for it.
                    final Object self = Modifier.isStatic(handler.getModifiers()) ? null : mixin.getDeclaredConstructor().newInstance();
                    handler.invoke(self, handlerArgs);
                }
            }
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return callback.getReturnValue();
    }
}
