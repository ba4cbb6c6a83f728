/*
 * Tests that the hash index and BinarySearchIndex return the same row lists over one seven-row
 * column of mixed strings, numbers and nulls. It also checks that IndexProcessFactory picks its
 * index source from the running plugin, and that IndexKeyFactory maps equal numbers and numeric
 * text to one key. Plugins are switched by registering an ExtraCore agent and firing a
 * running-changed event for a named point. After each test the agent is cleared and IndexProcessor
 * is fired again, so the default processor is back for the next one.
 */
package com.fr.data.index;

import com.fr.data.index.hash.HashIndexProcessor;
import com.fr.data.index.hash.IndexKeyFactory;
import com.fr.general.GeneralContext;
import com.fr.general.data.index.IndexAbstract;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.injectable.PluginModule;
import com.fr.stable.Primitive;
import com.fr.stable.bridge.ObjectHolder;
import com.fr.stable.fun.IndexProcessor;
import com.fr.stable.plugin.ExtraClassManagerProvider;
import com.fr.write.config.SimpleDataModel;
import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class IndexTest {

    /**
     * Rows 0, 1 and 4 hold "1", 1 and 1.0, which the tests expect to match together; rows 3 and 6
     * are null; "a" at row 2 and 2L at row 5 appear once each.
     */
    private final SimpleDataModel model = new SimpleDataModel(Arrays.asList(new Object[]{"1"}, new Object[]{1},
            new Object[]{"a"}, new Object[]{null}, new Object[]{1.0}, new Object[]{2L}, new Object[]{null}), new String[]{"v"});

    @After
    public void restorePlugins() {
        plugin(null, "IndexProcessor");
    }

    @Test
    public void hashAndBinarySearchFindTheSameRows() {
        IndexAbstract hash = HashIndexProcessor.getInstance().createIndex(new ObjectHolder(model), 0).get(IndexAbstract.class);
        IndexAbstract binary = new BinarySearchIndex(model, 0);
        // Lookups cross types: int 1 and text "1.0" both find rows 0, 1, 4, text "2" finds the
        // long 2L at row 5, and values absent from the column give an empty array rather than
        // null.
        Object[][] cases = {{1, new int[]{0, 1, 4}}, {"1.0", new int[]{0, 1, 4}}, {null, new int[]{3, 6}},
                {"a", new int[]{2}}, {"2", new int[]{5}}, {"b", new int[0]}, {3, new int[0]}};
        for (Object[] c : cases) {
            assertArrayEquals(String.valueOf(c[0]), (int[]) c[1], hash.getRows(c[0]));
            assertArrayEquals(String.valueOf(c[0]), (int[]) c[1], binary.getRows(c[0]));
        }
    }

    @Test
    public void runningPluginChoosesTheProcessor() {
        Class<?> hash = HashIndexProcessor.getInstance().createIndex(new ObjectHolder(model), 0).get(IndexAbstract.class).getClass();
        // With no plugin agent the factory returns an index of the same class the hash processor
        // builds.
        assertEquals(hash, IndexProcessFactory.createIndex(model, 0).getClass());

        final IndexAbstract own = new BinarySearchIndex(model, 0);
        final IndexProcessor processor = (m, column) -> new ObjectHolder(own);
        // Firing a different point leaves the factory's choice unchanged, even though the agent
        // would answer for IndexProcessor.
        plugin(agent(processor), "Other");
        assertEquals(hash, IndexProcessFactory.createIndex(model, 0).getClass());
        plugin(agent(processor), "IndexProcessor");
        // Once IndexProcessor is fired, the plugin's own index object is returned as is.
        assertSame(own, IndexProcessFactory.createIndex(model, 0));

        plugin(null, "IndexProcessor");
        assertEquals(hash, IndexProcessFactory.createIndex(model, 0).getClass());
        // An agent that answers the point with null makes the factory fall back to
        // BinarySearchIndex, which still matches the long 1L to rows 0, 1, 4.
        plugin(agent(null), "IndexProcessor");
        IndexAbstract fallback = IndexProcessFactory.createIndex(model, 0);
        assertTrue(fallback instanceof BinarySearchIndex);
        assertArrayEquals(new int[]{0, 1, 4}, fallback.getRows(1L));
    }

    @Test
    public void numbersAndNumericTextShareOneKey() {
        assertEquals(1, new HashSet<Object>(Arrays.asList(IndexKeyFactory.createKey("1"), IndexKeyFactory.createKey(1),
                IndexKeyFactory.createKey(1L), IndexKeyFactory.createKey(1.0))).size());
        // Primitive.NULL and Java null yield equal keys.
        assertEquals(IndexKeyFactory.createKey(Primitive.NULL), IndexKeyFactory.createKey(null));
        // Empty text keeps a key of its own, apart from null, a number and other text.
        assertEquals(4, new HashSet<Object>(Arrays.asList(IndexKeyFactory.createKey(1), IndexKeyFactory.createKey(null),
                IndexKeyFactory.createKey(""), IndexKeyFactory.createKey("a"))).size());
    }

    /**
     * Registers the agent first, then announces that the point's plugins changed; restorePlugins
     * passes null here so that no agent is left.
     */
    private static void plugin(ExtraClassManagerProvider agent, String point) {
        PluginModule.registerAgent(PluginModule.ExtraCore, agent);
        GeneralContext.firePluginRunningChanged(new PluginContext(point));
    }

    /**
     * The agent hands out the given processor only for the IndexProcessor point and null for any
     * other point.
     */
    private static ExtraClassManagerProvider agent(final IndexProcessor processor) {
        return new ExtraClassManagerProvider() {
            @SuppressWarnings("unchecked")
            public <T> T getSingle(String point) {
                return "IndexProcessor".equals(point) ? (T) processor : null;
            }
        };
    }
}
