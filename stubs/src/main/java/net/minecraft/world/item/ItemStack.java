// Stand-in for Minecraft's ItemStack (not the real class): a count of one item, with its tag.
package net.minecraft.world.item;


import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** getItem (air for the empty stack) */
    public Item m_41720_() { return isEmptyStack() ? Items.f_41852_ : item; }

    /** is: whether the stack holds that item */
    public boolean m_150930_(Item other) { return m_41720_() == other; }

    /** is: whether the stack's item is in the tag */
    public boolean m_204117_(net.minecraft.tags.TagKey<Item> tag) {
        return tag.contains(net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(m_41720_()));
    }

    /** getCount */
    public int m_41613_() { return isEmptyStack() ? 0 : count; }

    /** setCount */
    public void m_41764_(int n) { count = n; }

    /** shrink */
    public void m_41774_(int n) { count -= n; }

    /** grow */
    public void m_41769_(int n) { count += n; }

    /** isEmpty */
    public boolean m_41619_() { return isEmptyStack(); }

    private boolean isEmptyStack() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }

    /** getTag */
    public CompoundTag m_41783_() { return tag; }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** setTag (null removes it) */
    public void m_41751_(CompoundTag newTag) { tag = newTag; }

    /** of: a stack read from the form save writes; empty when the item is unknown */
    public static ItemStack m_41712_(CompoundTag saved) {
        Item read = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(saved.m_128461_("id")));
        if (read == null) return f_41583_;
        ItemStack stack = new ItemStack(read, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    /** save: writes the item id, count and tag into the compound */
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(m_41720_())));
        out.m_128365_("Count", net.minecraft.nbt.ByteTag.m_128266_((byte) m_41613_()));
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** copy */
    public ItemStack m_41777_() {
        if (isEmptyStack()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    /** getHoverName */
    public Component m_41611_() { return Component.m_237115_(item == null ? "block.minecraft.air" : item.m_5524_()); }

    /** useOn */
    public InteractionResult m_41661_(UseOnContext context) {
        return isEmptyStack() ? InteractionResult.PASS : item.m_6225_(context);
    }

    /** use: right-click with this stack in the air */
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_41682_(Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        return isEmptyStack() ? net.minecraft.world.InteractionResultHolder.m_19098_(this) : item.m_7203_(level, player, hand);
    }

    @Override
    public String toString() { return m_41613_() + " " + (item == null ? "air" : item.toString()); }
}
