package com.mirirel.layout.core;

import com.mirirel.commons.Immutable;
import com.mirirel.commons.util.GenericBuilder;
import com.mirirel.commons.util.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * A block set is a named set of blocks.
 */
@Immutable
public final class UIBlockSet {

  /**
   * The ID of the list of blocks.
   */
  private final String _id;

  /**
   * The list of blocks IDs.
   */
  private final List<String> _blocks;

  /**
   * The builder.
   */
  protected static final class Builder implements GenericBuilder<UIBlockSet> {

    /**
     * The ID of the list of blocks.
     */
    private final String _id;

    /**
     * The blocks.
     */
    private final ImmutableList.Builder<String> _blocks = new ImmutableList.Builder<String>();

    /**
     * Creates a new block set builder.
     *
     * @param id the ID for the block set.
     */
    Builder(String id) {
      this._id = id;
    }


    /**
     * @return the ID of the block set being built.
     */
    public String id() {
      return this._id;
    }

    /**
     * Adds a block IDs .
     *
     * @param id the block ID.
     *
     * @return the builder.
     */
    public Builder addBlock(String id) {
      // Duplicate IDs are ignored, so each block is listed once, at the position where it was
      // first added.
      if (!this._blocks.contains(id)) {
        this._blocks.add(id);
      }
      return this;
    }

    @Override
    public UIBlockSet build() {
      return new UIBlockSet(this._id, this._blocks.build());
    }
  }

  /**
   * Create an immutable set of blocks.
   *
   * @param id     The ID for this group of blocks.
   * @param blocks The list of blocks.
   */
  private UIBlockSet(String id, List<String> blocks) {
    this._id = id;
    this._blocks = blocks;
  }

  /**
   * Returns the ID for this group.
   *
   * @return the ID for this group.
   */
  public String id() {
    return this._id;
  }

  /**
   * Returns the blocks for this group.
   *
   * @return the blocks for this group.
   */
  public Collection<String> blocks() {
    // The list built by the builder is exposed here as a Collection.
    return this._blocks;
  }

  @Override
  public String toString() {
    // Only the ID is shown, not the blocks.
    return new StringBuilder("BlockSet:").append(id()).toString();
  }

}
