/*
 * Exposes integer drawable ids under Java names. Two are fixed literals, for the icon and the
 * logo. The notification-category icons and the social defaults each copy a field of an external
 * library's R.drawable class. Every category has four variants, plain, Unread, UnreadWork and
 * Work, listed in that order, so a caller picks an icon by category plus read state and work
 * state.
 */
package app.resources;

public final class DrawableIds {
  /**
   * A hard-coded literal rather than a copy of an R field, so it has to be kept in step by hand if
   * the resource id changes.
   */
  public static final int drawableIcon = 0x7f08006a;

  /**
   * Also a literal; like drawableIcon, it is not tied to any R field.
   */
  public static final int drawableLogo = 0x7f080225;

    /**
     * Icons of the notification categories (app.notification.NotificationCategory).
     */
    public static final int categoryCommunication = com.garrobex.infrastructure.R.drawable.social_category_communication;
    /**
     * Field names mirror resource names: after the category prefix, the camel-case words become
     * lower-case and joined by underscores, so categoryCommunicationUnread maps to
     * social_category_communication_unread.
     */
    public static final int categoryCommunicationUnread = com.garrobex.infrastructure.R.drawable.social_category_communication_unread;
    /**
     * Unread and Work combine in the order unread_work, never work_unread, in every group in this
     * class.
     */
    public static final int categoryCommunicationUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_communication_unread_work;
    public static final int categoryCommunicationWork = com.garrobex.infrastructure.R.drawable.social_category_communication_work;
    /**
     * Education starts the next four-line group; a new category would need all four variants to
     * keep the pattern.
     */
    public static final int categoryEducation = com.garrobex.infrastructure.R.drawable.social_category_education;
    public static final int categoryEducationUnread = com.garrobex.infrastructure.R.drawable.social_category_education_unread;
    public static final int categoryEducationUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_education_unread_work;
    public static final int categoryEducationWork = com.garrobex.infrastructure.R.drawable.social_category_education_work;
    /**
     * Entertainment group, ordered plain, Unread, UnreadWork, Work like the groups before it.
     */
    public static final int categoryEntertainment = com.garrobex.infrastructure.R.drawable.social_category_entertainment;
    public static final int categoryEntertainmentUnread = com.garrobex.infrastructure.R.drawable.social_category_entertainment_unread;
    public static final int categoryEntertainmentUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_entertainment_unread_work;
    public static final int categoryEntertainmentWork = com.garrobex.infrastructure.R.drawable.social_category_entertainment_work;
    /**
     * Finance group; each field takes whatever value its R field holds when this class is
     * initialized.
     */
    public static final int categoryFinance = com.garrobex.infrastructure.R.drawable.social_category_finance;
    public static final int categoryFinanceUnread = com.garrobex.infrastructure.R.drawable.social_category_finance_unread;
    public static final int categoryFinanceUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_finance_unread_work;
    public static final int categoryFinanceWork = com.garrobex.infrastructure.R.drawable.social_category_finance_work;
    /**
     * Food group, following the same four-variant layout and naming rule.
     */
    public static final int categoryFood = com.garrobex.infrastructure.R.drawable.social_category_food;
    public static final int categoryFoodUnread = com.garrobex.infrastructure.R.drawable.social_category_food_unread;
    public static final int categoryFoodUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_food_unread_work;
    public static final int categoryFoodWork = com.garrobex.infrastructure.R.drawable.social_category_food_work;
    /**
     * A two-word category: categoryHomeLifestyle maps to social_category_home_lifestyle, with an
     * underscore between home and lifestyle.
     */
    public static final int categoryHomeLifestyle = com.garrobex.infrastructure.R.drawable.social_category_home_lifestyle;
    public static final int categoryHomeLifestyleUnread = com.garrobex.infrastructure.R.drawable.social_category_home_lifestyle_unread;
    public static final int categoryHomeLifestyleUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_home_lifestyle_unread_work;
    public static final int categoryHomeLifestyleWork = com.garrobex.infrastructure.R.drawable.social_category_home_lifestyle_work;
    /**
     * Miscellaneous group, with the same four variants as every other category.
     */
    public static final int categoryMiscellaneous = com.garrobex.infrastructure.R.drawable.social_category_miscellaneous;
    public static final int categoryMiscellaneousUnread = com.garrobex.infrastructure.R.drawable.social_category_miscellaneous_unread;
    public static final int categoryMiscellaneousUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_miscellaneous_unread_work;
    public static final int categoryMiscellaneousWork = com.garrobex.infrastructure.R.drawable.social_category_miscellaneous_work;
    /**
     * News group; categoryNewsUnreadWork maps to social_category_news_unread_work under the naming
     * rule.
     */
    public static final int categoryNews = com.garrobex.infrastructure.R.drawable.social_category_news;
    public static final int categoryNewsUnread = com.garrobex.infrastructure.R.drawable.social_category_news_unread;
    public static final int categoryNewsUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_news_unread_work;
    public static final int categoryNewsWork = com.garrobex.infrastructure.R.drawable.social_category_news_work;
    /**
     * Productivity group, in the same variant order.
     */
    public static final int categoryProductivity = com.garrobex.infrastructure.R.drawable.social_category_productivity;
    public static final int categoryProductivityUnread = com.garrobex.infrastructure.R.drawable.social_category_productivity_unread;
    public static final int categoryProductivityUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_productivity_unread_work;
    public static final int categoryProductivityWork = com.garrobex.infrastructure.R.drawable.social_category_productivity_work;
    /**
     * Shopping group, in the same variant order.
     */
    public static final int categoryShopping = com.garrobex.infrastructure.R.drawable.social_category_shopping;
    public static final int categoryShoppingUnread = com.garrobex.infrastructure.R.drawable.social_category_shopping_unread;
    public static final int categoryShoppingUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_shopping_unread_work;
    public static final int categoryShoppingWork = com.garrobex.infrastructure.R.drawable.social_category_shopping_work;
    /**
     * Another two-word category: SportsRecreation becomes sports_recreation in all four resource
     * names.
     */
    public static final int categorySportsRecreation = com.garrobex.infrastructure.R.drawable.social_category_sports_recreation;
    public static final int categorySportsRecreationUnread = com.garrobex.infrastructure.R.drawable.social_category_sports_recreation_unread;
    public static final int categorySportsRecreationUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_sports_recreation_unread_work;
    public static final int categorySportsRecreationWork = com.garrobex.infrastructure.R.drawable.social_category_sports_recreation_work;
    /**
     * TravelMaps is the last group and maps to travel_maps; twelve categories with four variants
     * each make forty-eight category fields.
     */
    public static final int categoryTravelMaps = com.garrobex.infrastructure.R.drawable.social_category_travel_maps;
    public static final int categoryTravelMapsUnread = com.garrobex.infrastructure.R.drawable.social_category_travel_maps_unread;
    public static final int categoryTravelMapsUnreadWork = com.garrobex.infrastructure.R.drawable.social_category_travel_maps_unread_work;
    public static final int categoryTravelMapsWork = com.garrobex.infrastructure.R.drawable.social_category_travel_maps_work;
    /**
     * Defaults outside the category scheme use the social_ prefix without category_ and have no
     * Unread or Work variants.
     */
    public static final int socialDefault = com.garrobex.infrastructure.R.drawable.social_default;
    /**
     * Default for notifications, copied from social_default_notification.
     */
    public static final int socialDefaultNotification = com.garrobex.infrastructure.R.drawable.social_default_notification;
    /**
     * The only field here named with Read rather than Unread.
     */
    public static final int socialDefaultRead = com.garrobex.infrastructure.R.drawable.social_default_read;
}
