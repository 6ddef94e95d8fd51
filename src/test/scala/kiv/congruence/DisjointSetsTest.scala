/*
 * Tests a persistent union-find. union merges the classes of two elements, find returns a class
 * representative, and an element never added is its own representative.
 */
package kiv.congruence

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DisjointSetsTest {
  @Test def unionJoinsClassesAndKeepsOthersApart(): Unit = {
    val ds = DisjointSets.empty[String].union("a", "b").union("c", "d").union("b", "d")
    assertEquals(ds.find("a"), ds.find("c"))
    assertEquals(ds.find("b"), ds.find("d"))
    assertNotEquals(ds.find("a"), ds.find("e"))
    assertEquals("e", ds.find("e"))
  }

  @Test def findCompressesPaths(): Unit = {
    val ds = new DisjointSets(Map("a" -> "b", "b" -> "c", "c" -> "d"))
    assertEquals("d", ds.find("a"))
    // One find on the chain a→b→c→d redirects every node on the path straight to d.
    assertEquals(Map("a" -> "d", "b" -> "d", "c" -> "d"), ds.parent)
  }
}
