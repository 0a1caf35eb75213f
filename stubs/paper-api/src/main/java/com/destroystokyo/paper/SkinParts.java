// Stand-in for the Paper API: only what ShadowEssentials calls.
package com.destroystokyo.paper;

public interface SkinParts {

    boolean hasCapeEnabled();

    boolean hasJacketEnabled();

    boolean hasLeftSleeveEnabled();

    boolean hasRightSleeveEnabled();

    boolean hasLeftPantsEnabled();

    boolean hasRightPantsEnabled();

    boolean hasHatsEnabled();

    interface Mutable extends SkinParts {

        void setCapeEnabled(boolean enabled);

        void setJacketEnabled(boolean enabled);

        void setLeftSleeveEnabled(boolean enabled);

        void setRightSleeveEnabled(boolean enabled);

        void setLeftPantsEnabled(boolean enabled);

        void setRightPantsEnabled(boolean enabled);

        void setHatsEnabled(boolean enabled);
    }
}
