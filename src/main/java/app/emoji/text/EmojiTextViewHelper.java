/*
 * Adds emoji support to a TextView through one of two delegates, chosen by expectInitializedEmoji.
 * The enabled delegate keeps an enabled flag. That flag decides whether the view's filters get its
 * EmojiInputFilter appended or lose every EmojiInputFilter, and whether the transformation method
 * is wrapped in EmojiTransformationMethod or unwrapped. The disabled delegate wraps an enabled one
 * but checks EmojiCompat.isConfigured() on each call and passes inputs through unchanged while it
 * is not configured. setTransformationEnabled sets the flag and then rewrites both the
 * transformation method and the filters on the view.
 */
package app.emoji.text;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.util.Preconditions;

public final class EmojiTextViewHelper {

    private final TextViewDelegate delegate;

    public EmojiTextViewHelper(final @NonNull TextView textView, final boolean expectInitializedEmoji) {
        Preconditions.checkNotNull(textView, "textView cannot be null");
        if (!expectInitializedEmoji) {
            // Configuration is checked per call rather than here, so configuring EmojiCompat after
            // construction takes effect on later calls.
            delegate = new DisabledTextViewDelegate(textView);
        } else {
            delegate = new EnabledTextViewDelegate(textView);
        }
    }

    public void setEnabled(final boolean enabled) {
        delegate.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @NonNull
    public InputFilter[] applyFilters(final @NonNull InputFilter[] filters) {
        return delegate.applyFilters(filters);
    }

    public void setTransformationEnabled(boolean enabled) {
        delegate.setTransformationEnabled(enabled);
    }

    @Nullable
    public TransformationMethod wrapTransformationMethod(
            final @Nullable TransformationMethod transformationMethod) {
        return delegate.wrapTransformationMethod(transformationMethod);
    }

    private static class DisabledTextViewDelegate extends TextViewDelegate {
        private final EnabledTextViewDelegate helper;

        DisabledTextViewDelegate(final @NonNull TextView textView) {
            helper = new EnabledTextViewDelegate(textView);
        }

        private boolean isEmojiUnavailable() {
            return !androidx.emoji2.text.EmojiCompat.isConfigured();
        }

        @Override
        @NonNull
        InputFilter[] applyFilters(@NonNull InputFilter[] filters) {
            if (isEmojiUnavailable()) {
                return filters;
            }
            return helper.applyFilters(filters);
        }

        @Override
        public boolean isEnabled() {
            // Not gated on configuration: this reports the inner flag even while EmojiCompat is
            // unconfigured.
            return helper.isEnabled();
        }

        @Override
        void setEnabled(boolean enabled) {
            if (isEmojiUnavailable()) {
                return;
            }
            helper.setEnabled(enabled);
        }

        @Override
        void setTransformationEnabled(boolean enabled) {
            if (isEmojiUnavailable()) {
                // While unconfigured, only the flag is recorded and the view is left untouched, so
                // later filter and wrap calls made after configuration see the requested state.
                helper.setEnabledWithoutUpdate(enabled);
            } else {
                helper.setTransformationEnabled(enabled);
            }
        }

        @Override
        @Nullable
        TransformationMethod wrapTransformationMethod(
                final @Nullable TransformationMethod transformationMethod) {
            if (isEmojiUnavailable()) {
                return transformationMethod;
            }
            return helper.wrapTransformationMethod(transformationMethod);
        }
    }

    private static class EnabledTextViewDelegate extends TextViewDelegate {

        private final TextView textView;
        private final EmojiInputFilter filter;
        private boolean enabled;

        EnabledTextViewDelegate(final @NonNull TextView textView) {
            this.textView = textView;
            // Starting true means the first applyFilters call appends the emoji filter and the
            // first wrap call wraps.
            this.enabled = true;
            this.filter = new EmojiInputFilter(textView);
        }

        void updateTransformationMethod() {
            TransformationMethod transformationMethod = textView.getTransformationMethod();
            transformationMethod = wrapTransformationMethod(transformationMethod);
            textView.setTransformationMethod(transformationMethod);
        }

        @Override
        void setEnabled(boolean enabled) {
            // Only true has an effect, reapplying the transformation method from the current flag;
            // false neither changes the flag nor touches the view.
            if (enabled) {
                updateTransformationMethod();
            }
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        @NonNull
        InputFilter[] applyFilters(final @NonNull InputFilter[] filters) {
            // Removal drops every EmojiInputFilter instance, while adding only checks for this
            // delegate's own filter instance.
            if (!enabled) {
                return removeEmojiFilters(filters);
            } else {
                return addEmojiFilter(filters);
            }
        }

        @Override
        void setTransformationEnabled(boolean enabled) {
            this.enabled = enabled;
            // The flag is set first because both updateTransformationMethod and updateFilters read
            // it.
            updateTransformationMethod();
            //update filters as well so that if the wrapping is not enabled,
            //entire filter is removed
            updateFilters();
        }

        @Override
        @Nullable
        TransformationMethod wrapTransformationMethod(
                final @Nullable TransformationMethod transformationMethod) {
            if (this.enabled) {
                return wrapForEnabled(transformationMethod);
            }
            return unwrapTransformationMethod(transformationMethod);
        }

        private InputFilter[] addEmojiFilter(InputFilter[] filters) {
            final int filterListSize = filters.length;

            // The match is by identity, so another EmojiInputFilter instance in the list does not
            // stop this one from being appended.
            for (final InputFilter inputFilter : filters) {
                if (inputFilter == filter) {
                    // bail out if our EmojiInputFilter is already in the filter list
                    return filters;
                }
            }

            // The input array is never modified; for example, two filters give a new array of
            // length 3 with this filter at index 2.
            final InputFilter[] newFilter = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, newFilter, 0, filterListSize);
            newFilter[filterListSize] = filter;
            return newFilter;
        }

        private SparseArray findEmojiFilters(InputFilter[] filters) {
            // Keys are positions in the filter array; removeEmojiFilters uses only their presence.
            final SparseArray indices = new SparseArray(/*initialCapacity*/1);
            for (int i = 0; i < filters.length; i++) {
                InputFilter inputFilter = filters[i];
                if (inputFilter instanceof EmojiInputFilter) {
                    indices.put(i, inputFilter);
                }
            }
            return indices;
        }

        @NonNull
        private InputFilter[] removeEmojiFilters(@NonNull InputFilter[] filters) {
            final SparseArray indices = findEmojiFilters(filters);
            if (indices.size() == 0) {
                return filters;
            }
            final int filterCount = filters.length;
            // For example, filters [A, E, B] with an EmojiInputFilter at index 1 give one index, a
            // new length of 2, and the loop skips i=1 to produce [A, B].
            final InputFilter[] newFilters = new InputFilter[filters.length - indices.size()];
            int newFilterIndex = 0;
            for (int i = 0; i < filterCount; i++) {
                if (indices.indexOfKey(i) >= 0) {
                    continue;
                }
                newFilters[newFilterIndex++] = filters[i];
            }
            return newFilters;
        }

        @Nullable
        private TransformationMethod unwrapTransformationMethod(
                final @Nullable TransformationMethod transformationMethod) {
            // Only one level is unwrapped, which is enough because wrapForEnabled never wraps an
            // EmojiTransformationMethod.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return ((EmojiTransformationMethod) transformationMethod).getOriginalTransformationMethod();
            }
            return transformationMethod;
        }

        private void updateFilters() {
            final InputFilter[] filters = textView.getFilters();
            // The result is written back so the view's filter list matches the current flag.
            textView.setFilters(applyFilters(filters));
        }

        @Nullable
        private TransformationMethod wrapForEnabled(
                final @Nullable TransformationMethod transformationMethod) {
            // don't wrap around self
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            }

            // don't wrap around a PasswordTransformationMethod
            if (transformationMethod instanceof PasswordTransformationMethod) {
                return transformationMethod;
            }
            // A null method is wrapped as well, since null fails both instanceof checks.
            return new EmojiTransformationMethod(transformationMethod);
        }

        void setEnabledWithoutUpdate(boolean enabled) {
            this.enabled = enabled;
        }
    }

    abstract static class TextViewDelegate {

        abstract void setEnabled(boolean enabled);

        public abstract boolean isEnabled();

        @NonNull
        abstract InputFilter[] applyFilters(@NonNull InputFilter[] filters);

        abstract void setTransformationEnabled(boolean enabled);

        @Nullable
        abstract TransformationMethod wrapTransformationMethod(
                @Nullable TransformationMethod transformationMethod);

    }
}
