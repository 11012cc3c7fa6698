/*
 * Static entry point that fans each logging call out to every registered LogTree. Trees live in a
 * copy-on-write list that plant, uproot and uprootAll change. The private broadcaster, itself a
 * LogTree, forwards each call with unchanged arguments to every non-null tree in insertion order.
 * The static v, i, d, w, e, wtf, json and xml methods only delegate to the broadcaster;
 * HFLogcatTree searches the stack for their frame when it prints caller locations. With an empty
 * list, every call returns without output.
 */
package com.garnonia.hyperion.core.hflog;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class HFLogger {
    /**
     * CopyOnWriteArrayList lets plant and uproot run while another thread is broadcasting. Each
     * broadcast iterates over a snapshot, so a tree added or removed mid-call takes effect from
     * the next call, and iteration never throws ConcurrentModificationException. Each write copies
     * the array, which fits a list that changes rarely but is read on every log call.
     */
    protected final static CopyOnWriteArrayList<LogTree> FOREST = new CopyOnWriteArrayList<>();
    /**
     * Every method here has the same shape: take an iterator over FOREST and call the identical
     * overload on each non-null tree. plant refuses this object, since a copy in FOREST would make
     * every call recurse into itself. An exception from one tree, such as HFLogcatTree rejecting a
     * methodCount outside 0 to 5, leaves the loop, so trees later in the list miss that call.
     */
    private static final LogTree broadcaster = new LogTree() {
        @Override
        public void v(String message) {
            // The raw Iterator needs the cast below; trees are visited in the order they were
            // planted.
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                // Null entries are skipped. plant never adds null, so this only matters for
                // entries put into the protected FOREST by other means.
                if (tree != null)
                    tree.v(message);
            }

        }

        @Override
        public void v(String tag, String message) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.v(tag, message);
            }

        }

        @Override
        public void v(String tag, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.v(tag, methodCount);
            }
        }

        @Override
        public void v(String tag, String message, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.v(tag, message, methodCount);
            }

        }

        @Override
        public void i(String message) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.i(message);
            }

        }

        @Override
        public void i(String tag, String message) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.i(tag, message);
            }
        }

        @Override
        public void i(String tag, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.i(tag, methodCount);
            }
        }

        @Override
        public void i(String tag, String message, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.i(tag, message, methodCount);
            }

        }

        @Override
        public void d(String message) {
            // No tag is passed, so each tree applies its own default.
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.d(message);
            }

        }

        @Override
        public void d(String tag, String message) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.d(tag, message);
            }

        }

        @Override
        public void d(String tag, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.d(tag, methodCount);
            }
        }

        @Override
        public void d(String tag, String message, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.d(tag, message, methodCount);
            }

        }


        @Override
        public void w(String message) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.w(message);
            }

        }

        @Override
        public void w(String tag, String message) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.w(tag, message);
            }

        }

        @Override
        public void w(String tag, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.w(tag, methodCount);
            }
        }

        @Override
        public void w(String tag, String message, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.w(tag, message, methodCount);
            }

        }

        // As with the other tagless overloads, each tree picks the tag itself.
        @Override
        public void e(String message) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.e(message);
            }

        }

        @Override
        public void e(String tag, String message) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.e(tag, message);
            }

        }

        @Override
        public void e(String tag, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.e(tag, methodCount);
            }
        }

        @Override
        public void e(String tag, String message, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.e(tag, message, methodCount);
            }

        }

        @Override
        public void e(Exception exception) {
            // The exception object itself is forwarded, so each tree formats it; HFLogcatTree logs
            // its toString().
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.e(exception);
            }

        }

        @Override
        public void e(String tag, Exception exception) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.e(tag, exception);
            }

        }

        @Override
        public void e(String tag, String message, Exception exception, int methodCount) {
            // Either message or exception may be null here; the rules for combining them are left
            // to each tree.
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null) {
                    tree.e(tag, message, exception, methodCount);
                }
            }
        }

        @Override
        public void wtf(String message) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.wtf(message);
            }

        }

        @Override
        public void wtf(String tag, String message) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.wtf(tag, message);
            }
        }

        @Override
        public void wtf(String tag, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.wtf(tag, methodCount);
            }
        }

        @Override
        public void wtf(String tag, String message, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.wtf(tag, message, methodCount);
            }

        }

        @Override
        public void json(String json) {
            // The raw text is forwarded unparsed, so every tree parses and formats it on its own.
            // HFLogcatTree catches its own JSONException and logs it, so a malformed payload does
            // not end the loop there.
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.json(json);
            }

        }

        @Override
        public void json(String tag, String json) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.json(tag, json);
            }
        }

        @Override
        public void json(String tag, String json, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.json(tag, json, methodCount);
            }

        }

        @Override
        public void xml(String xml) {
            // The XML string is passed through untouched; pretty-printing and error reporting
            // happen inside each tree.
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.xml(xml);
            }

        }

        @Override
        public void xml(String tag, String xml) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.xml(tag, xml);
            }

        }

        @Override
        public void xml(String tag, int methodCount) {
            // As with the other string-plus-count overloads, the string is passed on without
            // interpretation.
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.xml(tag, methodCount);
            }
        }

        @Override
        public void xml(String tag, String xml, int methodCount) {
            Iterator iterator = HFLogger.FOREST.iterator();

            while (iterator.hasNext()) {
                LogTree tree = (LogTree) iterator.next();
                if (tree != null)
                    tree.xml(tag, xml, methodCount);
            }
        }
    };

    /**
     * Not instantiable; all access goes through the static methods and the shared FOREST.
     */
    private HFLogger() {
    }

    public static void plant(LogTree tree) {

        // Null and the broadcaster are ignored without error.
        if (tree != null && broadcaster != tree) {
            // 只允许种下一个HFLogcatTree
            for (LogTree logTree : FOREST) {
                // A second HFLogcatTree is dropped without error; all of them share one static
                // Settings and tag, and this keeps every logcat block from printing twice. Any
                // other tree type, even the same instance, may be added repeatedly and then
                // receives each call once per entry.
                if (tree instanceof HFLogcatTree && logTree instanceof HFLogcatTree) {
                    return;
                }
            }
            // The tree is appended last, so it receives each call after every tree planted before
            // it.
            FOREST.add(tree);
        }
    }

    public static void uproot(LogTree tree) {
        // Removes only the first entry identical (==) to tree, not one merely equal. The size is
        // read once, which holds because the loop stops right after its single removal. A tree
        // planted twice needs two calls, and an absent tree leaves the list unchanged.
        for (int i = 0, size = FOREST.size(); i < size; ++i) {
            if (FOREST.get(i) == tree) {
                FOREST.remove(i);
                break;
            }
        }
    }

    public static void uprootAll() {
        // Removes every tree, including the HFLogcatTree, so a new one can be planted afterwards;
        // until then, log calls produce no output.
        FOREST.clear();
    }

    public static void v(String message) {
        // The frame of each static method in this class is the one HFLogcatTree.findCallerIndex
        // matches. The frame just above it is the application code that logged, and it is the
        // nearest caller the printed trace shows.
        broadcaster.v(message);
    }

    public static void v(String tag, String message) {
        broadcaster.v(tag, message);
    }

    public static void v(String tag, int methodCount) {
        // There is no message argument: the string travels in the tag position, and HFLogcatTree
        // logs it as the message under its default tag.
        broadcaster.v(tag, methodCount);
    }

    public static void v(String tag, String message, int methodCount) {
        broadcaster.v(tag, message, methodCount);
    }


    public static void i(String message) {
        broadcaster.i(message);
    }

    public static void i(String tag, String message) {
        broadcaster.i(tag, message);
    }

    public static void i(String tag, int methodCount) {
        broadcaster.i(tag, methodCount);
    }

    public static void i(String tag, String message, int methodCount) {
        broadcaster.i(tag, message, methodCount);
    }


    public static void d(String message) {
        broadcaster.d(message);
    }

    public static void d(String tag, String message) {
        broadcaster.d(tag, message);
    }

    public static void d(String tag, int methodCount) {
        broadcaster.d(tag, methodCount);
    }

    public static void d(String tag, String message, int methodCount) {
        broadcaster.d(tag, message, methodCount);
    }


    public static void w(String message) {
        broadcaster.w(message);
    }

    public static void w(String tag, String message) {
        broadcaster.w(tag, message);
    }

    public static void w(String tag, int methodCount) {
        broadcaster.w(tag, methodCount);
    }

    public static void w(String tag, String message, int methodCount) {
        broadcaster.w(tag, message, methodCount);
    }

    public static void e(String message) {
        // Every tree receives the same arguments in planting order; a tree that throws stops
        // delivery to later trees.
        broadcaster.e(message);
    }

    public static void e(String tag, String message) {
        broadcaster.e(tag, message);
    }

    public static void e(String tag, int methodCount) {
        broadcaster.e(tag, methodCount);
    }

    public static void e(String tag, String message, int methodCount) {
        broadcaster.e(tag, message, methodCount);
    }

    public static void e(Exception exception) {
        // The same exception object reaches every tree, so none of them can alter what the others
        // see beyond mutating it.
        broadcaster.e(exception);
    }

    public static void e(String tag, Exception exception) {
        broadcaster.e(tag, exception);
    }

    public static void e(String tag, String message, Exception exception, int methodCount) {
        // Either message or exception may be null; HFLogcatTree logs a fixed placeholder when both
        // are.
        broadcaster.e(tag, message, exception, methodCount);
    }

    public static void wtf(String message) {
        broadcaster.wtf(message);
    }

    public static void wtf(String tag, String message) {
        broadcaster.wtf(tag, message);
    }

    public static void wtf(String tag, int methodCount) {
        broadcaster.wtf(tag, methodCount);
    }

    public static void wtf(String tag, String message, int methodCount) {
        broadcaster.wtf(tag, message, methodCount);
    }

    public static void json(String json) {
        // Validation and pretty-printing happen in each tree, not in this method.
        broadcaster.json(json);
    }

    public static void json(String tag, String json) {
        broadcaster.json(tag, json);
    }

    public static void json(String tag, String json, int methodCount) {
        broadcaster.json(tag, json, methodCount);
    }

    public static void xml(String xml) {
        broadcaster.xml(xml);
    }

    public static void xml(String tag, String xml) {
        broadcaster.xml(tag, xml);
    }

    public static void xml(String tag, int methodCount) {
        // The string is treated by HFLogcatTree as XML text logged under its default tag, not as a
        // tag.
        broadcaster.xml(tag, methodCount);
    }

    public static void xml(String tag, String xml, int methodCount) {
        // HFLogcatTree checks methodCount only through the d or e call that ends its XML handling,
        // so an invalid count throws after the transform has run.
        broadcaster.xml(tag, xml, methodCount);
    }


}
