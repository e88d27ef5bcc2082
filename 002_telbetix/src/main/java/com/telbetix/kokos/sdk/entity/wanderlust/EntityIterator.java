/*
 * Builds entities lazily from a master slice iterator. Each master slice is joined with the slice
 * every provider returns for the value of its key OAV, and EntityBuilderManager merges the result.
 * hasNext builds one entity ahead and next hands it out, so next may be called without a prior
 * hasNext. The master slice's null OAVs travel with that lookahead and only reach
 * getLastReturnedNullOavs once next returns the entity.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.model.Entity;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class EntityIterator implements Iterator<Entity> {

    private final WanderlustEntityDefinition def;
    private final Iterator<EntitySlice> masterIterator;
    private final List<DataSourceProvider> providers;

    public EntityIterator(WanderlustEntityDefinition def, Iterator<EntitySlice> masterIterator, List<DataSourceProvider> providers) {
        this.def = def;
        this.masterIterator = masterIterator;
        this.providers = providers;
    }

    // The entity built ahead by hasNext() and handed out by the following next();
    // null when the master iterator is exhausted.
    private Entity lookahead;

    private boolean hasLookahead;

    private Set<String> lookaheadNullOavs;

    private Set<String> lastReturnedNullOavs;

    @Override
    public boolean hasNext() {
        // hasLookahead stops repeated hasNext calls from pulling further master slices before next
        // consumes the entity already built.
        if (!hasLookahead) {
            lookahead = nextEntity();
            hasLookahead = true;
        }
        return lookahead != null;
    }

    @Override
    public Entity next() {
        if (!hasLookahead && !hasNext()) {
            throw new NoSuchElementException();
        }
        final Entity nextEntity = lookahead;
        // Taken over only here, so a later hasNext that builds the following entity does not
        // change what getLastReturnedNullOavs reports for this one.
        lastReturnedNullOavs = lookaheadNullOavs;
        lookahead = null;
        hasLookahead = false;
        return nextEntity;
    }

    /**
     * The null OAVs of the master slice from which the most recently
     * returned entity was built; {@code null} before the first
     * {@link #next()} call.
     */
    public Set<String> getLastReturnedNullOavs() {
        return lastReturnedNullOavs;
    }

    private Entity nextEntity() {
        if (masterIterator.hasNext()) {
            final List<EntitySlice> slices = new ArrayList<>();
            EntitySlice slice = masterIterator.next();
            lookaheadNullOavs = slice.getNullOavs();
            // The master slice goes first, so when merged, provider slices override its values for
            // the same OAV, in provider order.
            slices.add(slice);
            for (DataSourceProvider p : this.providers) {
                if (slice.getOavs().get(p.getOavKey()) != null) {
                    EntitySlice s;
                    try {
                        // Trailing whitespace is stripped so a padded key such as "42  " matches
                        // the stripped keys the providers store.
                        String code = slice.getOavs().get(p.getOavKey()).toString().stripTrailing();
                        s = p.get(code);
                        if (s != null) {
                            slices.add(s);
                        }
                    } catch (Exception e) {
                        // Checked exceptions from a provider are wrapped because Iterator methods
                        // cannot declare them.
                        throw new RuntimeException(e);
                    }
                }
            }
            return EntityBuilderManager.createEntity(def, slices);
        }
        return null;
    }
}
