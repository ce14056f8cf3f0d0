// The pages' script.
document.documentElement.classList.add("js");
