/* Loaded by BlogFragment into each article page (file:///android_res/drawable/blog_v3.js).
   BlogFragment gives every numbered story image (bvimg1..bvimg15) the class divBlogPage_Image_ImgTag
   and onload="handleStoryImage('divBlogPage_ImageN', 'bvimgN')"; the article's image boxes carry the
   class divBlogPage_Image_Loading until their picture has loaded. */
function handleStoryImage(divId, imgId) {
	var img = document.getElementById(imgId);
	if (img) {
		img.style.maxWidth = "100%";
		img.style.height = "auto";
		var box = img.parentNode;
		if (box && box.className && box.className.indexOf("divBlogPage_Image_Loading") >= 0) {
			box.className = box.className.replace("divBlogPage_Image_Loading", "divBlogPage_Image");
		}
	}
	var div = document.getElementById(divId);
	if (div) {
		div.className = "divBlogPage_Image";
	}
}
