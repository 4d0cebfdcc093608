/*
 * Each constant names an entrance effect and holds the class that produces it. The enum names and
 * the class names differ; for example, Fall uses ZoomInFadeAnimation.
 */
package com.obdera.chinaacc.ebook.view.animation;

/**
 * The dialog entrance animations by name; getAnimation gives a new instance of the animation.
 */
public enum AnimationType {

	Fadein(FadeInAnimation.class),
	Slideleft(SlideLeftFadeAnimation.class),
	Slidetop(SlideDownFadeAnimation.class),
	SlideBottom(SlideUpFadeAnimation.class),
	Slideright(SlideRightFadeAnimation.class),
	Fall(ZoomInFadeAnimation.class),
	Newspager(SpinFadeAnimation.class),
	Fliph(FlipYAnimation.class),
	Flipv(FlipXAnimation.class),
	RotateBottom(RotateSlideUpAnimation.class),
	RotateLeft(RotateSlideLeftAnimation.class),
	Slit(FlipZoomAnimation.class),
	Shake(ShakeAnimation.class),
	Sidefill(ZoomRotateAnimation.class);

	private final Class<? extends BaseAnimation> animationClass;

	AnimationType(Class<? extends BaseAnimation> animationClass) {
		this.animationClass = animationClass;
	}

	public BaseAnimation getAnimation() {
		try {
			// Class.newInstance needs an accessible no-argument constructor. Any failure becomes
			// an IllegalStateException that carries the class name.
			return animationClass.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + animationClass.getName(), e);
		}
	}
}
