/*
 * Abstract base for adapters that supply pages to a container: subclasses create, destroy and
 * locate page objects by position and report the page count. Changes are announced through
 * notifyDataSetChanged, which calls the one observer set with setDataSetObserver and then each
 * observer registered on the public observable.
 */
package widget.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class PageAdapter {
   public final DataSetObservable observable = new DataSetObservable();
   /**
    * Single slot that each setDataSetObserver call replaces; passing null clears it.
    */
   public DataSetObserver observer;

   public abstract Object instantiateItem(ViewGroup container, int position);

   public abstract void destroyItem(ViewGroup container, int position, Object object);

   public abstract int getItemPosition(Object object);

   public abstract int getCount();

   public abstract boolean isViewFromObject(View view, Object object);

   public float getPageWidth() {
      return 1f;
   }

   public void startUpdate(ViewGroup container) {
   }

   public void setPrimaryItem(ViewGroup container, int position, Object object) {
   }

   public void finishUpdate(ViewGroup container) {
   }

   public void setDataSetObserver(DataSetObserver observer) {
      synchronized (this) {
         this.observer = observer;
      }
   }

   /**
    * The single observer runs while the lock on this adapter is held; the observers on observable
    * are notified afterwards, outside the lock.
    */
   public void notifyDataSetChanged() {
      synchronized (this) {
         if (this.observer != null) this.observer.onChanged();
      }

      this.observable.notifyChanged();
   }

   public void onDataChanged() {
   }
}
