// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {

    /** The pages' text, first page first. */
    List<String> getPages();

    /** Sets page {@code page}, counted from 1. */
    void setPage(int page, String data);

    void setPages(List<String> pages);

    @Override
    BookMeta clone();
}
