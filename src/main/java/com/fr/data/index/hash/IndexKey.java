package com.fr.data.index.hash;

/**
 * 哈希索引的键
 */
public interface IndexKey {
}
