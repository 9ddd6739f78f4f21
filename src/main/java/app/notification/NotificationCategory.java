/*
 * Holds one notification category's settings as public mutable fields, and fills its three icon
 * pairs (notification, unread, read) from a category index. Each pair is a drawable id plus a
 * "drawable/…" name string, and every branch of both switches assigns all six fields together, so
 * the id and name of a pair always come from the same branch. Indices 0 to 11 pick a category set.
 * A true isWork flag swaps in the matching set with a _work suffix, and any other index falls back
 * to the social default set. Apart from the constructor and these two methods, no code in this
 * class writes a field.
 */
package app.notification;

import app.resources.DrawableIds;

public class NotificationCategory
{
    public String name;
    public String description;
    public String summary;
    /**
     * Nothing in this class assigns it, so it stays null unless set from outside.
     */
    public PackageRules packageRules;
    public String title;
    public String label;
    /**
     * Stays 0, with iconName null, until applyCategoryIcons runs and sets both in the same branch.
     */
    public int iconRes;
    public String iconName;
    /**
     * For indices 0 to 11 the unread pair points at a separate *Unread drawable, while the read
     * pair repeats iconRes and iconName.
     */
    public int unreadIconRes;
    public String unreadIconName;
    public int readIconRes;
    public String readIconName;
    public boolean iconVisible;
    public boolean vibrateEnabled;
    public boolean lightsEnabled;
    public int importance;
    public boolean showBadge;
    public boolean lockscreenVisible;
    public boolean soundEnabled;
    public boolean bypassDnd;
    public boolean defaultSound;
    public boolean enabled;
    public boolean hideComposeAction;
    public int lightColor;
    
    /**
     * Only enabled and lightColor are set here; every other field keeps its Java default of false,
     * 0 or null. Setting enabled to false does not change its default value.
     */
    public NotificationCategory() {
        this.enabled = false;
        // -1 has all 32 bits set (0xFFFFFFFF), which keeps it apart from the 0 that unset int
        // fields such as iconRes hold.
        this.lightColor = -1;
    }
    
    /**
     * Overwrites all six icon fields on every call, so only the last call counts. For example, (3,
     * false) sets iconRes and readIconRes to categoryFood and unreadIconRes to categoryFoodUnread,
     * while (3, true) gives the *Work variants of the same three.
     */
    public void applyCategoryIcons(int categoryType, final boolean isWork) {
        // The work check runs before the switch, so for work categories this switch is never
        // reached and categoryType is matched only inside applyWorkIcons.
        if (isWork) {
            this.applyWorkIcons(categoryType);
            return;
        }
        switch (categoryType) {
            // Written first but still taken only when no case matches. Any value outside 0 to 11,
            // negatives included, lands here, and unlike the category cases its three pairs are
            // three distinct drawables.
            default: {
                this.iconRes = DrawableIds.socialDefaultNotification;
                this.iconName = "drawable/social_default_notification";
                this.unreadIconRes = DrawableIds.socialDefault;
                this.unreadIconName = "drawable/social_default";
                this.readIconRes = DrawableIds.socialDefaultRead;
                this.readIconName = "drawable/social_default_read";
                break;
            }
            // Case 0 shows the shape shared by cases 0 to 11: iconRes and readIconRes get the same
            // drawable, and only the unread pair uses the *_unread variant.
            case 0: {
                this.iconRes = DrawableIds.categoryCommunication;
                this.iconName = "drawable/social_category_communication";
                this.unreadIconRes = DrawableIds.categoryCommunicationUnread;
                this.unreadIconName = "drawable/social_category_communication_unread";
                this.readIconRes = DrawableIds.categoryCommunication;
                this.readIconName = "drawable/social_category_communication";
                break;
            }
            case 1: {
                this.iconRes = DrawableIds.categoryEducation;
                this.iconName = "drawable/social_category_education";
                this.unreadIconRes = DrawableIds.categoryEducationUnread;
                this.unreadIconName = "drawable/social_category_education_unread";
                this.readIconRes = DrawableIds.categoryEducation;
                this.readIconName = "drawable/social_category_education";
                break;
            }
            case 2: {
                this.iconRes = DrawableIds.categoryEntertainment;
                this.iconName = "drawable/social_category_entertainment";
                this.unreadIconRes = DrawableIds.categoryEntertainmentUnread;
                this.unreadIconName = "drawable/social_category_entertainment_unread";
                this.readIconRes = DrawableIds.categoryEntertainment;
                this.readIconName = "drawable/social_category_entertainment";
                break;
            }
            case 3: {
                this.iconRes = DrawableIds.categoryFood;
                this.iconName = "drawable/social_category_food";
                this.unreadIconRes = DrawableIds.categoryFoodUnread;
                this.unreadIconName = "drawable/social_category_food_unread";
                this.readIconRes = DrawableIds.categoryFood;
                this.readIconName = "drawable/social_category_food";
                break;
            }
            // The index-to-category mapping is fixed only by these case labels, for example food
            // is 3 and finance is 4. Renumbering a case changes which icons that number yields.
            case 4: {
                this.iconRes = DrawableIds.categoryFinance;
                this.iconName = "drawable/social_category_finance";
                this.unreadIconRes = DrawableIds.categoryFinanceUnread;
                this.unreadIconName = "drawable/social_category_finance_unread";
                this.readIconRes = DrawableIds.categoryFinance;
                this.readIconName = "drawable/social_category_finance";
                break;
            }
            case 5: {
                this.iconRes = DrawableIds.categoryHomeLifestyle;
                this.iconName = "drawable/social_category_home_lifestyle";
                this.unreadIconRes = DrawableIds.categoryHomeLifestyleUnread;
                this.unreadIconName = "drawable/social_category_home_lifestyle_unread";
                this.readIconRes = DrawableIds.categoryHomeLifestyle;
                this.readIconName = "drawable/social_category_home_lifestyle";
                break;
            }
            case 6: {
                this.iconRes = DrawableIds.categoryNews;
                this.iconName = "drawable/social_category_news";
                this.unreadIconRes = DrawableIds.categoryNewsUnread;
                this.unreadIconName = "drawable/social_category_news_unread";
                this.readIconRes = DrawableIds.categoryNews;
                this.readIconName = "drawable/social_category_news";
                break;
            }
            case 7: {
                this.iconRes = DrawableIds.categoryProductivity;
                this.iconName = "drawable/social_category_productivity";
                this.unreadIconRes = DrawableIds.categoryProductivityUnread;
                this.unreadIconName = "drawable/social_category_productivity_unread";
                this.readIconRes = DrawableIds.categoryProductivity;
                this.readIconName = "drawable/social_category_productivity";
                break;
            }
            case 8: {
                this.iconRes = DrawableIds.categoryShopping;
                this.iconName = "drawable/social_category_shopping";
                this.unreadIconRes = DrawableIds.categoryShoppingUnread;
                this.unreadIconName = "drawable/social_category_shopping_unread";
                this.readIconRes = DrawableIds.categoryShopping;
                this.readIconName = "drawable/social_category_shopping";
                break;
            }
            case 9: {
                this.iconRes = DrawableIds.categorySportsRecreation;
                this.iconName = "drawable/social_category_sports_recreation";
                this.unreadIconRes = DrawableIds.categorySportsRecreationUnread;
                this.unreadIconName = "drawable/social_category_sports_recreation_unread";
                this.readIconRes = DrawableIds.categorySportsRecreation;
                this.readIconName = "drawable/social_category_sports_recreation";
                break;
            }
            case 10: {
                this.iconRes = DrawableIds.categoryTravelMaps;
                this.iconName = "drawable/social_category_travel_maps";
                this.unreadIconRes = DrawableIds.categoryTravelMapsUnread;
                this.unreadIconName = "drawable/social_category_travel_maps_unread";
                this.readIconRes = DrawableIds.categoryTravelMaps;
                this.readIconName = "drawable/social_category_travel_maps";
                break;
            }
            // 11 is the highest index with its own set; 12 and above get the social default icons.
            case 11: {
                this.iconRes = DrawableIds.categoryMiscellaneous;
                this.iconName = "drawable/social_category_miscellaneous";
                this.unreadIconRes = DrawableIds.categoryMiscellaneousUnread;
                this.unreadIconName = "drawable/social_category_miscellaneous_unread";
                this.readIconRes = DrawableIds.categoryMiscellaneous;
                this.readIconName = "drawable/social_category_miscellaneous";
                break;
            }
        }
    }
    
    /**
     * Mirrors the non-work switch case for case, with every drawable id and name taking a _work
     * suffix. A change to a category in one switch needs the same change here, or work and
     * non-work icons for that index differ.
     */
    private void applyWorkIcons(int categoryType) {
        switch (categoryType) {
            // Identical to the non-work default, since there is no work variant of the social
            // default icons. An out-of-range index therefore gives the same icons whatever isWork
            // is.
            default: {
                this.iconRes = DrawableIds.socialDefaultNotification;
                this.iconName = "drawable/social_default_notification";
                this.unreadIconRes = DrawableIds.socialDefault;
                this.unreadIconName = "drawable/social_default";
                this.readIconRes = DrawableIds.socialDefaultRead;
                this.readIconName = "drawable/social_default_read";
                break;
            }
            // As in the non-work switch, the read pair repeats the base icon and the unread pair
            // uses the *_unread_work drawable. Case 0, for instance, sets iconRes and readIconRes
            // to categoryCommunicationWork.
            case 0: {
                this.iconRes = DrawableIds.categoryCommunicationWork;
                this.iconName = "drawable/social_category_communication_work";
                this.unreadIconRes = DrawableIds.categoryCommunicationUnreadWork;
                this.unreadIconName = "drawable/social_category_communication_unread_work";
                this.readIconRes = DrawableIds.categoryCommunicationWork;
                this.readIconName = "drawable/social_category_communication_work";
                break;
            }
            case 1: {
                this.iconRes = DrawableIds.categoryEducationWork;
                this.iconName = "drawable/social_category_education_work";
                this.unreadIconRes = DrawableIds.categoryEducationUnreadWork;
                this.unreadIconName = "drawable/social_category_education_unread_work";
                this.readIconRes = DrawableIds.categoryEducationWork;
                this.readIconName = "drawable/social_category_education_work";
                break;
            }
            case 2: {
                this.iconRes = DrawableIds.categoryEntertainmentWork;
                this.iconName = "drawable/social_category_entertainment_work";
                this.unreadIconRes = DrawableIds.categoryEntertainmentUnreadWork;
                this.unreadIconName = "drawable/social_category_entertainment_unread_work";
                this.readIconRes = DrawableIds.categoryEntertainmentWork;
                this.readIconName = "drawable/social_category_entertainment_work";
                break;
            }
            case 3: {
                this.iconRes = DrawableIds.categoryFoodWork;
                this.iconName = "drawable/social_category_food_work";
                this.unreadIconRes = DrawableIds.categoryFoodUnreadWork;
                this.unreadIconName = "drawable/social_category_food_unread_work";
                this.readIconRes = DrawableIds.categoryFoodWork;
                this.readIconName = "drawable/social_category_food_work";
                break;
            }
            case 4: {
                this.iconRes = DrawableIds.categoryFinanceWork;
                this.iconName = "drawable/social_category_finance_work";
                this.unreadIconRes = DrawableIds.categoryFinanceUnreadWork;
                this.unreadIconName = "drawable/social_category_finance_unread_work";
                this.readIconRes = DrawableIds.categoryFinanceWork;
                this.readIconName = "drawable/social_category_finance_work";
                break;
            }
            case 5: {
                this.iconRes = DrawableIds.categoryHomeLifestyleWork;
                this.iconName = "drawable/social_category_home_lifestyle_work";
                this.unreadIconRes = DrawableIds.categoryHomeLifestyleUnreadWork;
                this.unreadIconName = "drawable/social_category_home_lifestyle_unread_work";
                this.readIconRes = DrawableIds.categoryHomeLifestyleWork;
                this.readIconName = "drawable/social_category_home_lifestyle_work";
                break;
            }
            case 6: {
                this.iconRes = DrawableIds.categoryNewsWork;
                this.iconName = "drawable/social_category_news_work";
                this.unreadIconRes = DrawableIds.categoryNewsUnreadWork;
                this.unreadIconName = "drawable/social_category_news_unread_work";
                this.readIconRes = DrawableIds.categoryNewsWork;
                this.readIconName = "drawable/social_category_news_work";
                break;
            }
            case 7: {
                this.iconRes = DrawableIds.categoryProductivityWork;
                this.iconName = "drawable/social_category_productivity_work";
                this.unreadIconRes = DrawableIds.categoryProductivityUnreadWork;
                this.unreadIconName = "drawable/social_category_productivity_unread_work";
                this.readIconRes = DrawableIds.categoryProductivityWork;
                this.readIconName = "drawable/social_category_productivity_work";
                break;
            }
            case 8: {
                this.iconRes = DrawableIds.categoryShoppingWork;
                this.iconName = "drawable/social_category_shopping_work";
                this.unreadIconRes = DrawableIds.categoryShoppingUnreadWork;
                this.unreadIconName = "drawable/social_category_shopping_unread_work";
                this.readIconRes = DrawableIds.categoryShoppingWork;
                this.readIconName = "drawable/social_category_shopping_work";
                break;
            }
            case 9: {
                this.iconRes = DrawableIds.categorySportsRecreationWork;
                this.iconName = "drawable/social_category_sports_recreation_work";
                this.unreadIconRes = DrawableIds.categorySportsRecreationUnreadWork;
                this.unreadIconName = "drawable/social_category_sports_recreation_unread_work";
                this.readIconRes = DrawableIds.categorySportsRecreationWork;
                this.readIconName = "drawable/social_category_sports_recreation_work";
                break;
            }
            case 10: {
                this.iconRes = DrawableIds.categoryTravelMapsWork;
                this.iconName = "drawable/social_category_travel_maps_work";
                this.unreadIconRes = DrawableIds.categoryTravelMapsUnreadWork;
                this.unreadIconName = "drawable/social_category_travel_maps_unread_work";
                this.readIconRes = DrawableIds.categoryTravelMapsWork;
                this.readIconName = "drawable/social_category_travel_maps_work";
                break;
            }
            case 11: {
                this.iconRes = DrawableIds.categoryMiscellaneousWork;
                this.iconName = "drawable/social_category_miscellaneous_work";
                this.unreadIconRes = DrawableIds.categoryMiscellaneousUnreadWork;
                this.unreadIconName = "drawable/social_category_miscellaneous_unread_work";
                this.readIconRes = DrawableIds.categoryMiscellaneousWork;
                this.readIconName = "drawable/social_category_miscellaneous_work";
                break;
            }
        }
    }
}
