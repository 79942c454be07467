package absolutelayout

/** A view that holds the app drawer and can drop the open/close swipe under way. */
interface DrawerHolder {
    fun cancelSwipe()
}
