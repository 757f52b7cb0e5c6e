/*
 * Names a kind of log event and the parameter keys its details are written under; null keys means
 * the event takes no parameters. Two types are equal when their names match and their key arrays
 * are either both null or hold equal strings in the same order.
 */
package com.amazon.dalvilix.common.utils.logging;

public class LogEventType {
    private final String name;
    private final String[] keys;

    public LogEventType(String name, String[] keys) {
        this.name = name;
        this.keys = keys;
    }

    public LogEventType(String name) {
        this(name, null);
    }

    public String getName() {
        return name;
    }

    public String[] getKeys() {
        return keys;
    }

    public boolean equals(Object x) {
        if (x instanceof LogEventType) {
            LogEventType other = (LogEventType) x;
            if (!name.equals(other.name))
                return false;
            else if (keys == null && other.keys != null)
                return false;
            else if (other.keys == null && keys != null)
                return false;
            else if (keys != null && keys.length != other.keys.length)
                return false;
            else if (keys != null) {
                for (int i = 0; i < keys.length; i++)
                    if (!keys[i].equals(other.keys[i]))
                        return false;
                return true;
            }
            return true;
        } else
            return false;
    }

    public int hashCode() {
        int result = name.hashCode();
        if (keys != null) {
            // XOR of the key hashes does not depend on key order. It still agrees with equals,
            // because equal types have the same keys.
            for (int i = 0; i < keys.length; i++)
                result ^= keys[i].hashCode();
        }
        return result;
    }

    public String toString() {
        StringBuffer b = new StringBuffer(name);
        if (keys != null) {
            b.append(':');
            // Builds name:key1,key2 by putting a comma after every key except the last, e.g.
            // IOError:file.
            for (int i = 0; i < keys.length - 1; i++)
                b.append(keys[i]).append(',');
            b.append(keys[keys.length - 1]);
        }
        return b.toString();
    }
}
